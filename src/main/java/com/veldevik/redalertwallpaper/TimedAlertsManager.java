/*
 * Raises a timed alert from the stored alarm time, date and every-day settings: a YELLOW level
 * some minutes before the set time and RED at it. Adding the first listener starts watching the
 * preferences, and an enabled alarm gets one exact broadcast alarm at a time. When that alarm
 * fires, AlarmReceiver confirms the time window, updates the level and triggers the next
 * scheduling pass. Listeners hear onAlertsScheduled at the end of a pass and onAlertLevelChanged
 * through the handler. Removing the last listener cancels the alarm and stops watching.
 */
package com.veldevik.redalertwallpaper;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import app.alert.AlertLevel;
import app.alert.TimedAlertListener;
import app.alert.PermissionHelper;
import app.alert.AlertProvider;

import java.util.Vector;

public class TimedAlertsManager implements SharedPreferences.OnSharedPreferenceChangeListener, AlertProvider {
	
	/**
	 * Posted ten minutes after the wake lock is taken on a red alert; reset() removes it again.
	 */
	private final Runnable wakeLockTimeout = new WakeLockTimeoutRunnable(this);
	private SharedPreferences prefs;
	private final Vector<TimedAlertListener> listeners = new Vector<TimedAlertListener>();
	private final Context context;
	
	/**
	 * Bit flags from prefAlertMode: 4 enables vibration and 2 enables sound, both only at RED. The
	 * default 5 has bit 4 set but not bit 2, so vibrate is on and sound is off. Any non-zero mode
	 * allows the wake lock.
	 */
	private int alertMode = 0;
	private boolean alarmEnabled = false;
	private AlertLevel level = AlertLevel.GREEN;
	private final Handler handler = new Handler();
	private PowerManager.WakeLock wakeLock;
	private String customReasonText;
	private AlarmReceiver alarmReceiver;
	private PendingIntent pendingAlarmIntent;
	private AlarmManager alarmManager;
	/**
	 * Red time of the last pass that scheduled an alarm; each pass that has the permission first
	 * sets it back to 0.
	 */
	private long nextAlarmTime = 0;

	public AlertLevel getAlertLevel() {
		return level;
	}

	public long getNextAlarmTime() {
		return alarmEnabled ? nextAlarmTime : 0;
	}

	/**
	 * Only the first listener registers with the preferences. The immediate call with a null key
	 * loads every setting, and because alarmEnabled is false at that point, an enabled alarm gets
	 * scheduled.
	 */
	public void addListener(final TimedAlertListener listener) {
		listeners.add(listener);
		if (listeners.size() == 1) {
			Log.d("RedAlertWallpaper:TimedAlerts", "Starting up");
			prefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(prefs, null);
		}
	}

	public boolean isVibrateEnabled() {
		return level == AlertLevel.RED && (alertMode & 4) > 0;
	}

	public boolean isSoundEnabled() {
		return level == AlertLevel.RED && (alertMode & 2) > 0;
	}

	/**
	 * When the last listener leaves, alerts stop and alarmEnabled is cleared. The next first
	 * listener then sees a disabled-to-enabled change and schedules again. Removing an unknown
	 * listener only logs an error.
	 */
	public void removeListener(final TimedAlertListener listener) {
		if (!listeners.remove(listener)) {
			Log.e("RedAlertWallpaper:TimedAlerts", "Listener to remove not found");
		}
		if (listeners.isEmpty()) {
			Log.d("RedAlertWallpaper:TimedAlerts", "Shutting down");
			stopAlerts();
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			alarmEnabled = false;
		}
	}

	/**
	 * The wake lock is built once here. If creating it throws, wakeLock stays null, and later uses
	 * check for that.
	 */
	TimedAlertsManager(final Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("redalertsettings",
				Context.MODE_PRIVATE);
		try {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm
					.newWakeLock(
							PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
							"RedAlertWallpaper:TimedAlerts");
			Log.d("RedAlertWallpaper:TimedAlerts", "Wakelock created");
		} catch (Exception e) {
			Log.e("RedAlertWallpaper:TimedAlerts", "Failed to create wakelock");
		}
	}

	/**
	 * cancelAlarm also resets the level to GREEN and drops the wake lock. Unregistering the
	 * receiver and clearing alarmManager makes scheduleAlerts register afresh next time.
	 */
	private void stopAlerts() {
		cancelAlarm();
			if (alarmReceiver != null) {
				context.unregisterReceiver(alarmReceiver);
				alarmReceiver = null;
				alarmManager = null;
			}
		}

	public static String[] getRequiredPermissions() {
		return new String[] {
				Manifest.permission.SCHEDULE_EXACT_ALARM };
	}

	/**
	 * Confirms that now lies within 90 seconds of the red time, or of the yellow marker in
	 * yellowMode, built from the same settings as scheduleAlerts but without moving a past
	 * every-day time to tomorrow. Example: red 00:10 with 20 minutes at 23:50 gives a marker 24
	 * hours back, which the extra day meets. A disabled alarm or an invalid time or date gives
	 * false.
	 */
	private boolean isAlertDue(boolean yellowMode) {
		if (!alarmEnabled) {
			return false;
		}
		String time = prefs.getString("prefAlarmTime", "0:0");
		if (!time.matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
			Log.w("RedAlertWallpaper:TimedAlerts", "Stored Time value invalid");
			return false;
		}
		int hour = Integer.valueOf(time.split(":")[0]);
		int minute = Integer.valueOf(time.split(":")[1]);
		boolean alertEveryDay = prefs.getBoolean("prefAlarmEveryday", false);
		String date = prefs.getString("prefAlarmDate", "");
		int yellowBeforeMins = prefs.getInt("prefAlarmYellowMins", 0);
		long current = System.currentTimeMillis();

		Time t = new Time();
		long futureTimestamp;
		if (alertEveryDay) {
			t.set(current);
			t.set(0, minute, hour, t.monthDay, t.month, t.year);
			futureTimestamp = t.toMillis(true);
		} else {
			try {
				t.parse3339(date);
			} catch (TimeFormatException e) {
				t.set(current);
				Log.w("RedAlertWallpaper:TimedAlerts", "Stored Date value invalid");
				return false;
			}
			t.set(0, minute, hour, t.monthDay, t.month, t.year);
			futureTimestamp = t.toMillis(true);
		}
		long yellowMarker = futureTimestamp - yellowBeforeMins * 60 * 1000L;
		if (!yellowMode) {
			// Red
			return Math.abs(futureTimestamp - current) < 90 * 1000; // Wake at most 1.5 mins early or late
		}
		// Yellow
		if (Math.abs(yellowMarker - current) < 90 * 1000) {
			return true;
		}
		// Is it in the next 24 hours, over midnight?
		if (alertEveryDay && Math.abs(yellowMarker + (24*60*60*1000) - current) < 90 * 1000) {
			return true;
		}
		return false;
	}

	/**
	 * Resetting comes first, so cancelling also returns the level to GREEN and releases the wake
	 * lock even when no alarm is pending.
	 */
	private void cancelAlarm() {
		reset();
		if (pendingAlarmIntent != null && alarmManager != null) {
			Log.d("RedAlertWallpaper:TimedAlerts", "Alerts removed");
			alarmManager.cancel(pendingAlarmIntent);
		}
		pendingAlarmIntent = null;
	}

	/**
	 * Without the exact-alarm permission it returns before touching nextAlarmTime or listeners,
	 * and an invalid stored time also returns before listeners are told. Only the earlier of the
	 * yellow and red alarms is set. The red one follows in the pass run when the yellow alarm
	 * fires.
	 */
	private void scheduleAlerts() {
		if (!PermissionHelper.hasPermissions(getRequiredPermissions(), context)) {
			Log.e("RedAlertWallpaper:TimedAlerts", "Can't set Alert due to missing permissions");
			return;
		}
		Log.d("RedAlertWallpaper", "setAlerts()");
		nextAlarmTime = 0;
		if (alarmEnabled) {
			String time = prefs.getString("prefAlarmTime", "0:0");
			if (!time.matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
				Log.w("RedAlertWallpaper:TimedAlerts",
						"Stored Time value invalid");
				return;
			}
			int hour = Integer.valueOf(time.split(":")[0]);
			int minute = Integer.valueOf(time.split(":")[1]);
			boolean alertEveryDay = prefs.getBoolean("prefAlarmEveryday", false);
			String date = prefs.getString("prefAlarmDate", "");
			int yellowBeforeMins = prefs.getInt("prefAlarmYellowMins", 0);
			Time t = new Time();
			long current = System.currentTimeMillis();
			long futureTimestamp;
			if (alertEveryDay) {
				t.set(current);
				t.set(0, minute, hour, t.monthDay, t.month, t.year);
				futureTimestamp = t.toMillis(true);
				// Example: at 22:00 with prefAlarmTime 7:30, today's 07:30 has passed, so
				// tomorrow's 07:30 is used.
				if (futureTimestamp <= current) {
					t.set(0, minute, hour, t.monthDay + 1, t.month, t.year);
					futureTimestamp = t.toMillis(true);
					Log.d("RedAlertWallpaper:TimedAlerts", "Next alarm tomorrow "
							+ hour + ":" + minute + " ( " + t.toString() + ")");
				}
			} else {
				try {
					t.parse3339(date);
				} catch (TimeFormatException e) {
					t.set(current);
					Log.w("RedAlertWallpaper:TimedAlerts", "Stored Date value invalid");
				}
				t.set(0, minute, hour, t.monthDay, t.month, t.year);
				futureTimestamp = t.toMillis(true);
				Log.d("RedAlertWallpaper:TimedAlerts", "Next alarm date: " + t.format2445());
			}
			long yellowMarker = futureTimestamp - (yellowBeforeMins * 60 * 1000L);
			// A one-off date already in the past schedules nothing; nextAlarmTime stays 0, but
			// listeners are still told.
			if (futureTimestamp > current) {
				if (alarmReceiver == null) {
					alarmReceiver = new AlarmReceiver(this);
					IntentFilter intentFilter = new IntentFilter("com.veldevik.redalert");
					intentFilter.addAction("com.veldevik.yellowalert");
					context.registerReceiver(alarmReceiver, intentFilter);
					alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				}
				Intent intent = new Intent();
				// Yellow needs the marker strictly between now and the red time. Red 07:30 with 15
				// minutes gives 07:15, which is chosen at 07:00. At 07:20, or with 0 minutes, red
				// is set directly.
				boolean yellow = yellowMarker > current && yellowMarker < futureTimestamp;
				intent.setAction(yellow ? "com.veldevik.yellowalert" : "com.veldevik.redalert");
				int flag = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					flag = PendingIntent.FLAG_IMMUTABLE;
				}
				pendingAlarmIntent = PendingIntent.getBroadcast(context, 0, intent, flag);
				try {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, yellow ? yellowMarker : futureTimestamp, pendingAlarmIntent);
					Log.d("RedAlertWallpaper:TimedAlerts", "Timed alarm to go off in "
							+ ((yellow ? yellowMarker : futureTimestamp) - current) / 1000
							+ " seconds - Yellow:" + yellow
					);
				} catch (SecurityException e) {
					Log.e("RedAlertWallpaper:TimedAlerts", "Unexpected Permission denial while scheduling Alarm - " + e.getMessage());
				}
				nextAlarmTime = futureTimestamp;
			} else {
				Log.d("RedAlertWallpaper:TimedAlerts",
						"All alerts in the past");
			}
		}
		for (TimedAlertListener l : listeners) {
			l.onAlertsScheduled();
		}
	}

	/**
	 * Returns null at GREEN. Otherwise it returns the custom reason text when set, else a fixed
	 * message for YELLOW or for RED.
	 */
	@Override
	public String describe(boolean bottomLabel) {
		if (level != AlertLevel.GREEN) {
			if (customReasonText != null) {
				return customReasonText;
			} else {
				if (level == AlertLevel.YELLOW)
					return "Approaching Specified Time";
				else {
					return "Reached Specified Time";
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * The pending wake lock timeout is removed before releasing, so it is not left queued once the
	 * level is back to GREEN.
	 */
	@Override
	public void reset() {
		level = AlertLevel.GREEN;
		handler.removeCallbacks(wakeLockTimeout);
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			Log.d("RedAlertWallpaper:TimedAlerts", "Release wakelock");
		} else if (wakeLock != null) {
			Log.d("RedAlertWallpaper:TimedAlerts", "Wakelock was already released");
		}
	}

	@Override
	public ImageEntry getSettings() {
		return null;
	}

	static PowerManager.WakeLock getWakeLock(TimedAlertsManager owner) {
		return owner.wakeLock;
	}

	/**
	 * Reads settings from the manager's own prefs rather than the passed instance, then acts on
	 * the enabled transition. Turning on schedules, turning off stops, and while on only keys
	 * starting with prefAlarm cancel and reschedule. A null key reloads values without touching an
	 * alarm that was already enabled.
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		try {
			alertMode = Integer.parseInt(prefs.getString("prefAlertMode", "5"));
		} catch (final NumberFormatException ex) {
			alertMode = 5;
		}
		final boolean wasEnabled = this.alarmEnabled;
		this.alarmEnabled = prefs.getBoolean("prefEnableAlarmClock", false);
		// From API 31, without the exact-alarm permission, the setting is written back as off and
		// the alarm is treated as disabled.
		if (alarmEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionHelper.hasPermissions(TimedAlertsManager.getRequiredPermissions(), context)) {
			Log.w("RedAlertWallpaper:TimedAlerts", "Missing system permission to start up, disabling self in settings and abort");
			final SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("prefEnableAlarmClock", false);
			edit.apply();
			alarmEnabled = false;
		}
		// Custom text applies only when prefEnableCustomReasonTime is false; an empty string
		// counts as no text.
		if (!prefs.getBoolean("prefEnableCustomReasonTime", true)) {
			customReasonText = prefs.getString("prefCustomReasonTimeText", null);
			if (customReasonText != null && customReasonText.length() == 0) {
				customReasonText = null;
			}
		} else {
			customReasonText = null;
		}
		if (alarmEnabled && !wasEnabled) {
			scheduleAlerts();
		} else if (!alarmEnabled && wasEnabled) {
			stopAlerts();
		} else if (alarmEnabled && key != null && key.startsWith("prefAlarm")) {
			cancelAlarm();
			scheduleAlerts();
		}
	}

	/**
	 * Receives both alarm actions. The level changes only when isAlertDue confirms the matching
	 * window; otherwise the alarm just reschedules.
	 */
	private static class AlarmReceiver extends BroadcastReceiver {

		private final TimedAlertsManager owner;

		private AlarmReceiver(final TimedAlertsManager owner) {
			this.owner = owner;
		}

		@Override
		public void onReceive(final Context context,
				final Intent receivedIntent) {
			// The action tells which alarm fired, so a yellow marker equal to the red time (0
			// minutes before) still fires as red.
			boolean yellowAlert;
			if (receivedIntent.getAction().equals("com.veldevik.redalert"))  {
				yellowAlert=false;
			}
			else if (receivedIntent.getAction().equals("com.veldevik.yellowalert"))  {
				yellowAlert=true;
			}
			else {
				Log.e("RedAlertWallpaper:TimedAlerts","Unknown Alert intent received");
				return;
			}

			// double check with time
			if (yellowAlert && owner.isAlertDue(true)) {
				Log.d("RedAlertWallpaper:TimedAlerts",
						"Yellow/Pre Alarm triggered");
				owner.level = AlertLevel.YELLOW;
			} else if (!yellowAlert && owner.isAlertDue(false)) {
				Log.d("RedAlertWallpaper:TimedAlerts",
						"Red/Time Alarm triggered");
				owner.level = AlertLevel.RED;

				// keep phone on
				if (owner.alertMode!=0 && owner.wakeLock != null)
				try {
					// The lock is taken only when not already held, so a repeat red alarm does not
					// post a second timeout.
					if (!owner.wakeLock.isHeld()) {
						owner.wakeLock.acquire();
						owner.handler.postDelayed(owner.wakeLockTimeout, 600000L);
						Log.d("RedAlertWallpaper:TimedAlerts","Fetched wakelock");
					}
				} catch (Exception exception) {
					Log.e("RedAlertWallpaper:TimedAlerts","Failed to fetch wakelock");
				}
			} else {
				// A stray or early broadcast leaves the level as it was.
				Log.d("RedAlertWallpaper:TimedAlerts",
						"Alarm triggered, no alerts in time window");
				// schedule next alert
				owner.scheduleAlerts();
				return;
			}

			// clear the pending alarm
			owner.pendingAlarmIntent=null;

			// notify listeners, then schedule next alert
			owner.notifyListenersAndReschedule();
		}
	}

	/**
	 * scheduleAlerts runs at once, while the level notification waits in the handler's queue and
	 * reaches listeners later.
	 */
	private void notifyListenersAndReschedule() {
		handler.post(new ListenerNotifyTask(this));
		scheduleAlerts();
	}

	/**
	 * Reads owner.level when it runs, not when posted, so listeners receive whatever level is
	 * current then.
	 */
	private static class ListenerNotifyTask implements Runnable {

		private final TimedAlertsManager owner;

		private ListenerNotifyTask(final TimedAlertsManager owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			for (TimedAlertListener l : owner.listeners) {
				l.onAlertLevelChanged(owner.level);
			}
		}
	}
}
