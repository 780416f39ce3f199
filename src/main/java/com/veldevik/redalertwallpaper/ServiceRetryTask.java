package com.veldevik.redalertwallpaper;

/**
 * Posted to a handler to re-check the service state after a delay.
 */
class ServiceRetryTask implements Runnable {
    final CallManager service;

    ServiceRetryTask(CallManager service) {
        this.service = service;
    }

    @Override
    public void run() {
        CallManager.refreshState(service);
    }
}
