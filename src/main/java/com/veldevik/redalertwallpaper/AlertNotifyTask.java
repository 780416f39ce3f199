/*
 * Runnable that hands every listener of the owning ViberAlertManager that manager's current level,
 * passing true and the manager itself.
 */
package com.veldevik.redalertwallpaper;

import app.alert.AlertProviderListener;

class AlertNotifyTask implements Runnable {
	
	private final ViberAlertManager owner;
	
	AlertNotifyTask(final ViberAlertManager owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		for (AlertProviderListener l : ViberAlertManager.listenersOf(owner)) {
			l.onAlertLevelChanged(ViberAlertManager.levelOf(owner), true, owner);
		}
	}
}
