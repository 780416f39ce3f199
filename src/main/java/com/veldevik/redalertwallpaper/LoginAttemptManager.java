/*
 * Raises login-failure alerts through a device-admin receiver and reports them to
 * AlertProviderListeners. The constructor stores itself in a static instance, which the static
 * entry points for failures, successes and admin changes require; release clears it. Failures are
 * counted against yellow and red thresholds from shared preferences, which are watched while at
 * least one listener is attached. A rise in level is reported through the handler after the
 * optional alarm sound, while a successful login can drop the level to GREEN at once.
 */
package com.veldevik.redalertwallpaper;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import app.alert.AlertLevel;
import app.alert.AlertProviderListener;
import app.alert.StringResources;
import app.alert.ThemeIds;
import app.alert.AlertProvider;

import java.util.Vector;

public class LoginAttemptManager implements SharedPreferences.OnSharedPreferenceChangeListener, AlertProvider
{
	/**
	 * isActive() is true while this is set; each static entry point returns early without it.
	 */
	private static LoginAttemptManager instance=null;

	private final Runnable alarmTask = new LoginAlertNotifier(this);

	private Vector<AlertProviderListener> listeners = new Vector<>();
	private SharedPreferences prefs;
	private boolean adminActive;
	private AlertLevel level = AlertLevel.GREEN;
	private Context context;
	private MediaPlayer alarmPlayer=null;
	private Handler handler;
	/**
	 * A threshold of 0 disables that level.
	 */
	private int yellowThreshold=0;
	private int redThreshold=0;
	private int attemptCount=0;
	private boolean dismissOnLogin;
	private String customReason;

	LoginAttemptManager(Context context)
	{
		super();

		this.handler=new Handler();
		this.context=context;
		this.prefs=context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);

		LoginAttemptManager.instance=this;

		if(!isActive())
			return;

		// Reconciles the stored login-alarm preference with whether the admin receiver is really
		// active.
		this.checkAdminState();
	}

	static Vector<AlertProviderListener> getListeners(LoginAttemptManager lam)
	{
		return lam.listeners;
	}

	static AlertLevel getLevelOf(LoginAttemptManager lam)
	{
		return lam.level;
	}

	public static void onAdminEnabledChanged(boolean enabled)
	{
		if(!isActive())
			return;

		Log.d("RedAlertWallpaper:LoginAttempts","Admin Receiver Status change. Enabled: "+enabled);

		// Only a real change resets the count and rewrites the preference.
		if(enabled!=instance.adminActive)
		{
			instance.adminActive=enabled;
			instance.attemptCount=0;

			SharedPreferences.Editor editor=instance.prefs.edit();
			editor.putBoolean("prefAlarmEnableLogin", instance.adminActive);
			editor.commit();
		}
	}

	private void checkAdminState()
	{
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null)
			return;

		ComponentName adminReceiver = new ComponentName(context, DeviceAdminLoginReceiver.class);

		adminActive = devicePolicyManager.isAdminActive(adminReceiver);

		// An admin left active while the preference is off gets removed; a preference claiming on
		// without an active admin is turned off.
		if(adminActive && !prefs.getBoolean("prefAlarmEnableLogin", false))
			removeAdmin();
		else if(!adminActive && prefs.getBoolean("prefAlarmEnableLogin", false))
		{
			SharedPreferences.Editor editor=prefs.edit();
			editor.putBoolean("prefAlarmEnableLogin", false);
			editor.commit();
		}
	}

	public static boolean isActive()
	{
		return LoginAttemptManager.instance!=null;
	}

	/**
	 * Failed-login reports through a device admin need Android 2.2 (Froyo).
	 */
	public static boolean isSupported()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * failures is a caller-reported total, or 0 to count here. With yellow 3 and red 5, reported
	 * totals 1, 3, 5 give GREEN, YELLOW, RED; three calls with 0 reach 3 and give YELLOW.
	 */
	private void recordAttempt(int failures,boolean success)
	{
		if(!adminActive)
			return;

		if(success)
		{
			attemptCount=0;

			if(level!=AlertLevel.GREEN)
			{
				// Without dismissOnLogin, a success clears only the count and the level stays
				// raised.
				if(dismissOnLogin)
				{
					level=AlertLevel.GREEN;

					for(AlertProviderListener current : listeners)
						current.onAlertLevelChanged(level, true, this);
				}
			}
		}
		else
		{
			// A failure count of 0 means the attempts are counted here
			attemptCount=(failures==0 ? attemptCount+1 : failures);

			// RED is checked first and can follow YELLOW; YELLOW is taken only from GREEN, so each
			// level fires once until the level drops.
			if(redThreshold>0 && attemptCount>=redThreshold && level!=AlertLevel.RED)
			{
				level=AlertLevel.RED;

				if(alarmPlayer!=null)
					handler.postDelayed(alarmTask, alarmPlayer.getDuration()+400);
				else
					handler.post(alarmTask);
			}
			else if(yellowThreshold>0 && attemptCount>=yellowThreshold && level==AlertLevel.GREEN)
			{
				level=AlertLevel.YELLOW;

				if(alarmPlayer!=null)
					handler.postDelayed(alarmTask, alarmPlayer.getDuration()+400);
				else
					handler.post(alarmTask);
			}

			// The sound plays on every counted failure, not only when the level changes.
			if(alarmPlayer!=null)
				alarmPlayer.start();
		}
	}

	private void removeAdmin()
	{
		DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

		if(devicePolicyManager == null)
			return;

		Log.d("RedAlertWallpaper:LoginAttempts", "Removing Admin Receiver");

		ComponentName adminReceiver = new ComponentName(context, DeviceAdminLoginReceiver.class);
		devicePolicyManager.removeActiveAdmin(adminReceiver);
	}

	public static void onFailedAttempt(int failures)
	{
		if(!LoginAttemptManager.isActive())
			return;

		instance.recordAttempt(failures, false);
	}

	public static void onLoginSuccess()
	{
		if(!LoginAttemptManager.isActive())
			return;

		instance.recordAttempt(0, true);
	}

	/**
	 * Toggles: an active admin is removed; otherwise the system screen for enabling the admin
	 * receiver opens with an explanation.
	 */
	public static void requestAdmin(Context context)
	{
		if(!LoginAttemptManager.isActive())
			return;

		if(instance.adminActive)
			instance.removeAdmin();
		else
		{
			Log.d("RedAlertWallpaper:LoginAttempts","Requesting Admin Receiver");

			Intent addAdmin = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			addAdmin.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(context, DeviceAdminLoginReceiver.class));
			addAdmin.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(StringResources.devadmindesc));
			context.startActivity(addAdmin);
		}
	}

	@Override
	public String describe(boolean extended)
	{
		String result=null;
		
		// Null in GREEN; otherwise the custom reason, or a fixed text when none is set.
		if(level!=AlertLevel.GREEN)
		{
			result=customReason;
			
			if(result==null)
				result="Unauthorized Access";
		}
		
		return result;
	}

	@Override
	public void reset()
	{
		// Clears level and count without telling listeners.
		level=AlertLevel.GREEN;
		attemptCount=0;
	}

	@Override
	public ImageEntry getSettings()
	{
		return null;
	}

	public AlertLevel getLevel()
	{
		return this.level;
	}

	public void addListener(AlertProviderListener listener)
	{
		if(!LoginAttemptManager.isActive())
			return;

		this.listeners.add(listener);

		// Only the first listener registers for preference changes and loads the current settings
		// at once.
		if(this.listeners.size()==1)
		{
			Log.d("RedAlertWallpaper:LoginAttempts","Starting up");

			this.attemptCount=0;
			this.prefs.registerOnSharedPreferenceChangeListener(this);

			onSharedPreferenceChanged(prefs, null);
		}
	}

	public void removeListener(AlertProviderListener listener)
	{
		if(!LoginAttemptManager.isActive())
			return;

		if(!this.listeners.remove(listener))
			Log.e("RedAlertWallpaper:LoginAttempts", "Listener to remove not found");

		// With the last listener gone, preferences are no longer watched and the alarm sound is
		// released.
		if(this.listeners.isEmpty())
		{
			Log.d("RedAlertWallpaper:LoginAttempts", "Shutting down");
			this.prefs.unregisterOnSharedPreferenceChangeListener(this);

			if(alarmPlayer!=null)
			{
				alarmPlayer.release();
				alarmPlayer=null;
			}

			this.attemptCount=0;
		}
	}

	public void release()
	{
		LoginAttemptManager.instance=null;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Rereads every setting from the stored prefs whatever key changed. Example: yellow 5 with
		// red 3 drops yellow to 0, so only red applies; red 0 keeps yellow.
		yellowThreshold = this.prefs.getInt("prefAlarmYellowLogin", 0);
		this.redThreshold = this.prefs.getInt("prefAlarmRedLogin", 0);
		dismissOnLogin=this.prefs.getBoolean("prefDismissOnLogin",true);
		
		// Defend against a wrong configuration and ensure it's handled as expected
		if (redThreshold <= yellowThreshold && redThreshold!=0)
			yellowThreshold = 0;

		// The custom text is used only while prefEnableCustomReasonLogin reads false; an empty
		// text counts as none.
		if(!prefs.getBoolean("prefEnableCustomReasonLogin", true))
		{
			this.customReason = prefs.getString("prefCustomReasonLoginText", null);

			if (customReason != null && customReason.length() == 0)
				customReason = null;
		}
		else
			this.customReason=null;

		// The sound exists only while enabled and while the admin is active; it is loaded once and
		// reused across changes.
		if(this.prefs.getBoolean("prefEnableLoginSound", true) && adminActive)
		{
			if(alarmPlayer==null)
				alarmPlayer= RedAlertUtils.loadRawSound(context, ThemeIds.error, 5);
		}
		else if(alarmPlayer!=null)
		{
			alarmPlayer.release();
			alarmPlayer=null;
		}
	}
}
