package com.veldevik.redalertwallpaper;

import android.util.Log;

import app.alert.AlertLevel;
import alert.MessageAlertListener;

import java.util.Iterator;

class TelegramDismissTask implements Runnable {
    final TelegramAlertManager manager;

    TelegramDismissTask(TelegramAlertManager t) {
        manager = t;
    }

    @Override
    public void run() {
        Log.d("RedAlertWallpaper:TelegramAlertManager", "Removing Msg Notification, executing");
        if (TelegramAlertManager.getAlertLevel(manager) != AlertLevel.GREEN) {
            TelegramAlertManager.setCount(manager, 0);
            TelegramAlertManager.setLastSender(manager, null);
            TelegramAlertManager.setLastNotification(manager, null);
            TelegramAlertManager.setAlertLevel(manager, AlertLevel.GREEN);

            Iterator iter = TelegramAlertManager.getListeners(manager).iterator();
            MessageAlertListener listener;
            while (iter.hasNext()) {
                listener = (MessageAlertListener) iter.next();
                listener.onAlertChanged(TelegramAlertManager.getAlertLevel(manager), true, manager);
            }
        }
    }
}
