/*
 * When run, logs a service status timeout and marks the connector as having neither a pending
 * request nor a running service.
 */
package com.veldevik.redalertwallpaper;

import android.util.Log;

class ConnectorTimeoutTask implements Runnable {
    final NotificationConnector connector;

    ConnectorTimeoutTask(NotificationConnector connector) {
        this.connector = connector;
    }

    @Override
    public void run() {
        Log.d("RedAlertWallpaper:NotificationConnector", "Service status check timeout");
        NotificationConnector.setRequestPending(connector, false);
        NotificationConnector.setServiceRunning(connector, false);
    }
}
