/*
 * A Runnable that clears a KikAlertManager's message count, sender and notification, sets its
 * level back to GREEN and tells each of its listeners about the new level. It reaches the
 * manager's state only through static accessors on KikAlertManager.
 */
package com.veldevik.redalertwallpaper;

import android.util.Log;

import app.alert.AlertLevel;
import app.alert.AlertProviderListener;

class MessageClearTask implements Runnable {
	final KikAlertManager manager;

	MessageClearTask(KikAlertManager manager) {
		this.manager = manager;
	}

	public void run() {
		Log.d("RedAlertWallpaper:KikAlertManager","Removing Msg Notifcation, executing");
		// When the level is already GREEN there is nothing to clear, so listeners are not told
		// again.
		if (KikAlertManager.levelOf(manager)==AlertLevel.GREEN)
			return;
		
		KikAlertManager.setMessageCount(manager, 0);
		KikAlertManager.setSender(manager, null);
		KikAlertManager.setNotification(manager, null);
		KikAlertManager.setLevel(manager, AlertLevel.GREEN);
		
		for (AlertProviderListener listener : KikAlertManager.listenersOf(manager)) 
			listener.onAlertLevelChanged(KikAlertManager.levelOf(manager),true,manager);
	}
}
