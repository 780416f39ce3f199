/*
 * Task that clears a CatchAllNotificationAlertManager's alert. When the owner is not GREEN, it
 * zeroes the count, drops the last title, sets GREEN and tells each listener of a falling level
 * change. A GREEN owner is left untouched and no listener is called.
 */
package com.veldevik.redalertwallpaper;

import android.util.Log;

import app.alert.AlertLevel;
import app.alert.AlertProviderListener;

class CatchAllRemoveRunnable implements Runnable {
	final CatchAllNotificationAlertManager owner;
	CatchAllRemoveRunnable(CatchAllNotificationAlertManager owner) {
		this.owner=owner;
	}
	@Override
	public void run() {
		Log.d("RedAlertWallpaper:CatchAllNotificationAlertManager", "Removing Msg Notifcation, executing");
		if (CatchAllNotificationAlertManager.getAlertLevel(owner)!=AlertLevel.GREEN) {
			CatchAllNotificationAlertManager.setCount(owner, 0);
			CatchAllNotificationAlertManager.setLastTitle(owner, null);
			CatchAllNotificationAlertManager.setAlertLevel(owner, AlertLevel.GREEN);
			for (AlertProviderListener listener : CatchAllNotificationAlertManager.getListeners(owner)) {
				listener.onAlertLevelChanged(CatchAllNotificationAlertManager.getAlertLevel(owner), true, owner);
			}
		}
	}
}
