/*
 * When run, clears the Telegram manager's message count, sender and stored notification, sets it
 * back to GREEN, and notifies each listener with the lowering flag set to true; it does nothing if
 * the level is already GREEN.
 */
package com.veldevik.redalertwallpaper;

import android.util.Log;

import app.alert.AlertLevel;
import app.alert.AlertProviderListener;

import java.util.Iterator;

class TelegramDismissTask implements Runnable {
    final TelegramAlertManager manager;

    TelegramDismissTask(TelegramAlertManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Log.d("RedAlertWallpaper:TelegramAlertManager", "Removing Msg Notification, executing");
        // Because the level is GREEN after the first run, repeated runs notify listeners only once
        // per alert.
        if (TelegramAlertManager.getAlertLevel(manager) != AlertLevel.GREEN) {
            TelegramAlertManager.setCount(manager, 0);
            TelegramAlertManager.setLastSender(manager, null);
            TelegramAlertManager.setLastNotification(manager, null);
            TelegramAlertManager.setAlertLevel(manager, AlertLevel.GREEN);

            Iterator iter = TelegramAlertManager.getListeners(manager).iterator();
            AlertProviderListener listener;
            while (iter.hasNext()) {
                listener = (AlertProviderListener) iter.next();
                // The level is read back after being set, so every listener receives GREEN.
                listener.onAlertLevelChanged(TelegramAlertManager.getAlertLevel(manager), true, manager);
            }
        }
    }
}
