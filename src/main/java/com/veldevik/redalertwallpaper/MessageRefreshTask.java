package com.veldevik.redalertwallpaper;

class MessageRefreshTask implements Runnable {
    final MessageManager owner;

    MessageRefreshTask(MessageManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MessageManager.refreshState(this.owner);
    }
}
