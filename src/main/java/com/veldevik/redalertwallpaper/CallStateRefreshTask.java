package com.veldevik.redalertwallpaper;

/**
 * Posted to the handler once monitoring starts, so the call alert state is refreshed there.
 */
class CallStateRefreshTask implements Runnable {
    final CallManager manager;

    CallStateRefreshTask(CallManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        CallManager.refreshState(manager);
    }
}
