/*
 * Runnable that logs, then asks the owning ViberAlertManager to refresh its alert state with the
 * flags true and false.
 */
package com.veldevik.redalertwallpaper;

import android.util.Log;

class NotificationDismissTask implements Runnable {
	
	private final ViberAlertManager owner;
	
	NotificationDismissTask(final ViberAlertManager owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		Log.d("RedAlertWallpaper:ViberAlertManager", "Removing Msg Notifcation, executing");
		ViberAlertManager.refreshAlertState(owner, true, false);
	}
}
