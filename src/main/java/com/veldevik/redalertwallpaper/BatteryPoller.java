package com.veldevik.redalertwallpaper;

import android.util.Log;

import app.daly.ble.DalyBmsPoller;

/**
 * Polls the Daly BMS over Bluetooth LE and reports the reading back to the battery alert
 * manager, then schedules the manager's check task again a minute later.
 *
 * @see BatteryAlertManager
 * @see DalyBmsPoller
 */
class BatteryPoller implements Runnable {
	final BatteryAlertManager monitor;

	BatteryPoller(BatteryAlertManager manager) {
		monitor = manager;
	}

	/**
	 * Runs on the handler's thread, ensures we're still in Daly mode (the source could have
	 * switched mid-flight). Updates the level, or flags a failure, and schedules the next check.
	 *
	 * @param bat level of battery in %
	 * @param success if the reading succeeded
	 * @param amps charging or discharging whereby positive is charging
	 */
	private void handleReading(Float bat, Boolean success, Float amps) {
		// Source 1 is the BMS; if the source changed while polling, the reading is dropped and no
		// further poll is scheduled.
		if (BatteryAlertManager.getSource(monitor) == 1) {
			Log.d("RedAlertWallpaper:Battery",
					"Received Battery levels from Daly:" + bat + " Success: " + success + " Ampere: " + amps);

			if (success) {
				// Only a current above 0.5 A counts as charging, which ignores small positive
				// noise.
				BatteryAlertManager.updateLevel(monitor, Math.round(bat), (amps > 0.5), false);
			} else {
				// A failed reading reports level 0 with the failure flag set.
				BatteryAlertManager.updateLevel(monitor, 0, false, true);
			}

			// Rescheduled only after a reading, so polls never overlap; the next one runs 60 s
			// later.
			BatteryAlertManager.getHandler(monitor).postDelayed(BatteryAlertManager.getCheckTask(monitor), 60000L);
		}
	}

	/**
	 * Passes the reading on to the handler's thread.
	 *
	 * @see BatteryAlertManager
	 */
	private kotlin.Unit postReading(Boolean success, Float level, Float secondReading, Float remainingCapacity, Float amps) {
		// The poll callback may arrive on another thread; posting moves state changes onto the
		// manager's handler thread.
		BatteryAlertManager.getHandler(monitor).post(() -> handleReading(level, success, amps)); //return result to run loop
		return null; //we won't be doing anything with the result
	}

	/**
	 * Starts the fire and forget poll process.
	 *
	 * @see DalyBmsPoller
	 */
	@Override
	public void run() {
		//noinspection ResultOfMethodCallIgnored
		DalyBmsPoller.companion.getOrCreateInstance(BatteryAlertManager.getContext(monitor)).connect(this::postReading, "");
	}
}
