package com.veldevik.redalertwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import app.alert.AlertLevel;
import app.alert.AlertListener2;

// receiver for alerts
public class TimedAlertsManager$AlarmReceiver extends BroadcastReceiver {
	final TimedAlertsManager manager;

	public TimedAlertsManager$AlarmReceiver(TimedAlertsManager timedalertsmanager) {
		super();
		this.manager = timedalertsmanager;
	}

	public void onReceive(Context context, Intent intent) {
		PowerManager powerManager;
		if (intent.getAction().equals("com.veldevik.redalert"))  {

			this.manager.level=AlertLevel.RED;
		}
		else if (intent.getAction().equals("com.veldevik.yellowalert"))  {
			this.manager.level=AlertLevel.YELLOW;
		}
		else {
			Log.e("RedAlertWallpaper:TimedAlerts","Unknown Alert intent received");
			return;
		}

		// double check with time
		if(this.manager.isWithinAlertWindow(this.manager.level== AlertLevel.YELLOW)) {
			Log.d("RedAlertWallpaper:TimedAlerts","Alert fired, validated");


			// keep phone on
		
			if (this.manager.level==AlertLevel.RED && this.manager.alertMode!=0 && this.manager.wakeLock != null)
			try {
				powerManager = (PowerManager)this.manager.context.getSystemService(Context.POWER_SERVICE);

				// Checked so a repeated alarm does not acquire twice or post a second release
				// runnable.
				if (!this.manager.wakeLock.isHeld()) { 
					this.manager.wakeLock.acquire();
					this.manager.handler.postDelayed(this.manager.runnable, 600000L);
					Log.d("RedAlertWallpaper:TimedAlerts","Fetched wakelock");
				}
			} catch (Exception exception) {
				Log.e("RedAlertWallpaper:TimedAlerts","Failed to fetch wakelock");

			}


			// clear the pending alarm
			this.manager.pendingAlarmIntent=null;

			// notify listeners
			for (AlertListener2 listener : this.manager.listeners) 
				listener.onAlertLevelChanged(this.manager.level);

		} else {
			Log.e("RedAlertWallpaper:TimedAlerts","Received alert intend but time validation failed, ignoring the alert");
		}

		// schedule next alert
		this.manager.scheduleAlertsFor();
	}
}
