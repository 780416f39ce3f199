package com.veldevik.redalertwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

/**
 * Reacts to state changes in local phone's battery status.
 *
 * @see BatteryAlertManager
 * @see BatteryPoller
 */
class BatteryReceiver extends BroadcastReceiver {
	final BatteryAlertManager monitor;

	BatteryReceiver(BatteryAlertManager batteryAlertManager) {
		monitor = batteryAlertManager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int current = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int max = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Both extras default to -1; either missing means the intent carries no usable level.
		if (current != -1 && max != -1) {
			// only the system battery source takes its level from here
			if (BatteryAlertManager.getSource(monitor) == 0) {
				boolean charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
						BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;
				// Scaled to percent; for example level 45 of scale 50 gives 90.
				BatteryAlertManager.updateLevel(monitor, Math.round((float) current / (float) max * 100f), charging, false);
			}

			// charger plugged in status, regardless of source
			boolean pluggedIn = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
			BatteryAlertManager.setPluggedIn(monitor, pluggedIn);
		} else {
			Log.e("RedAlertWallpaper:Battery", "Battery levels from Intent invalid");
		}
	}
}
