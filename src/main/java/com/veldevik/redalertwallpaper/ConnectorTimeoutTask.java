package com.veldevik.redalertwallpaper;

import android.util.Log;

/**
 * Runs when no service status reply arrived in time, so the request is cleared and the service is
 * treated as not running.
 */
class ConnectorTimeoutTask implements Runnable {
    final NotificationHost connector;

    ConnectorTimeoutTask(NotificationHost connector) {
        this.connector = connector;
    }

    @Override
    public void run() {
        Log.d("RedAlertWallpaper:NotificationConnector", "Service status check timeout");
        NotificationHost.setRequestPending(connector, false);
        NotificationHost.setServiceRunning(connector, false);
    }
}
