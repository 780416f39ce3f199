package com.veldevik.redalertwallpaper;

/**
 * Posted to a handler to re-check the service state after a delay.
 */
class ServiceRetryTask implements Runnable {
    final AlertService service;

    ServiceRetryTask(AlertService service) {
        this.service = service;
    }

    @Override
    public void run() {
        AlertService.refreshState(service);
    }
}
