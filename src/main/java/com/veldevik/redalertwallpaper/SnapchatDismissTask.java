/*
 * Clears a Snapchat alert on demand: if the manager's level is not GREEN, it zeroes the count,
 * clears the last sender and notification, sets the level to GREEN and tells each listener.
 */
package com.veldevik.redalertwallpaper;

import android.util.Log;

import app.alert.AlertLevel;
import app.alert.AlertProviderListener;

/**
 * Clears the Snapchat message alert and sets the level back to GREEN.
 *
 * @see SnapchatAlertManager
 */
class SnapchatDismissTask implements Runnable {
	final SnapchatAlertManager manager;

	SnapchatDismissTask(SnapchatAlertManager snapchatAlertManager) {
		manager = snapchatAlertManager;
	}

	@Override
	public void run() {
		Log.d("RedAlertWallpaper:SnapchatAlertManager", "Removing Msg Notifcation, executing");

		// An alert that is already GREEN is left alone, so listeners are not told twice.
		if (SnapchatAlertManager.getAlertLevel(manager) != AlertLevel.GREEN) {
			SnapchatAlertManager.setCount(manager,0);
			SnapchatAlertManager.setLastSender(manager,null);
			SnapchatAlertManager.setLastNotification(manager,null);

			SnapchatAlertManager.setAlertLevel(manager, AlertLevel.GREEN);

			// The argument true marks this as a removal, not a new alert.
			for (AlertProviderListener listener : SnapchatAlertManager.getListeners(manager)) {
				listener.onAlertLevelChanged(SnapchatAlertManager.getAlertLevel(manager), true, manager);
			}
		}
	}
}
