package com.veldevik.redalertwallpaper;

class DelayedResetRunnable implements Runnable {
    final MessageManager owner;

    DelayedResetRunnable(MessageManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MessageManager.refreshState(this.owner);
    }
}
