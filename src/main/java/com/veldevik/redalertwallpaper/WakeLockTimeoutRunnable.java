/*
 * Timeout task for a TimedAlertsManager: it logs a warning each time it runs and releases the
 * manager's wake lock only when one exists and is still held.
 */
package com.veldevik.redalertwallpaper;

import android.util.Log;

class WakeLockTimeoutRunnable implements Runnable {
	final TimedAlertsManager owner;
	WakeLockTimeoutRunnable(TimedAlertsManager owner) {
		this.owner=owner;
	}
	@Override
	public void run() {
		Log.w("RedAlertWallpaper:TimedAlerts", "Alarm 10 Minutes Timeout, releasing wakelock to avoid sucking up the battery");
		if (TimedAlertsManager.getWakeLock(owner)!=null && TimedAlertsManager.getWakeLock(owner).isHeld()) {
			TimedAlertsManager.getWakeLock(owner).release();
			Log.d("RedAlertWallpaper:TimedAlerts", "Release wakelock");
		}				
	}
}
