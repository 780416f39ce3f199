/*
 * Device admin receiver that forwards admin enable and disable events, and password success and
 * failure events, to LoginAttemptManager's static handlers before running the base implementation.
 * On a failed password it reads the current failed-attempt count from the DevicePolicyManager and
 * reports 0 if that read throws. Each intent is logged in onReceive before the base class
 * dispatches it to these callbacks.
 */
package com.veldevik.redalertwallpaper;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DeviceAdminLoginReceiver extends DeviceAdminReceiver
{
	@Override
	public void onDisabled(Context context, Intent intent)
	{
		//update admin state & base
		LoginAttemptManager.onAdminEnabledChanged(false);
		super.onDisabled(context, intent);
	}

	@Override
	public void onEnabled(Context context, Intent intent)
	{
		//update admin state & base
		LoginAttemptManager.onAdminEnabledChanged(true);
		super.onEnabled(context, intent);
	}

	@Override
	public void onPasswordFailed(Context context, Intent intent)
	{
		//store local copy
		int failedPasswordAttempts = 0;
		try
		{
			failedPasswordAttempts = getManager(context).getCurrentFailedPasswordAttempts();
		}
		catch (Exception exc)
		{
			// reading the failed count can throw; fall back to 0
			Log.w("RedAlertWallpaper:DeviceAdminReceiver", "Exception while getting failed password count (android 5.0 bug)");
		}
		
		//notify
		LoginAttemptManager.onFailedAttempt(failedPasswordAttempts);
		super.onPasswordFailed(context, intent);
	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent)
	{
		//notify
		LoginAttemptManager.onLoginSuccess();
		super.onPasswordSucceeded(context, intent);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Logs every intent at warning level, including ones the base class does not dispatch.
		Log.w("RedAlertWallpaper:DeviceAdminReceiver", "Intent: " + intent.toString());
		super.onReceive(context, intent);
	}
}
