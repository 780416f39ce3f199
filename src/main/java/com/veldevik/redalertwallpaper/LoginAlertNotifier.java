/*
 * Tells each LoginAttemptManager listener the manager's level as read when this runs, not when it
 * was posted, passing false as the flag.
 */
package com.veldevik.redalertwallpaper;

import app.alert.AlertProviderListener;

class LoginAlertNotifier implements Runnable
{
	final LoginAttemptManager owner;

	LoginAlertNotifier(LoginAttemptManager owner)
	{
		this.owner=owner;
	}

	@Override
	public void run()
	{
		for(AlertProviderListener current : LoginAttemptManager.getListeners(owner))
			current.onAlertLevelChanged(LoginAttemptManager.getLevelOf(owner), false, owner);
	}
}
