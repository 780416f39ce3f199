/*
 * Receives the outcome of a companion-device association started from the Prefs screen, acting
 * only while Prefs still marks the BLE scan as active. On either outcome it cancels the scan
 * timeout, clears the scan flag and dismisses the scan dialog. It then either launches the system
 * chooser for the found device or shows a failure toast.
 */
package com.veldevik.redalertwallpaper;

import android.companion.CompanionDeviceManager;
import android.content.IntentSender;
import android.util.Log;
import android.widget.Toast;

import app.daly.ble.DalyBmsPoller;

class DeviceAssociationCallback extends CompanionDeviceManager.Callback {
	final Prefs prefs;

	DeviceAssociationCallback(Prefs prefs) {
		this.prefs = prefs;
	}

	@Override
	public void onDeviceFound(IntentSender chooserLauncher) {
		// only respond if dialog is still shown for BLE scanning
		if (!Prefs.isCompanionScanActive(prefs)) return;
		// Cancelling the timeout stops it from also firing after a result has already been
		// handled.
		Prefs.getUiHandler(prefs).removeCallbacks(Prefs.getScanTimeoutTask(prefs));
		// Clearing the flag makes any later callback for the same scan return at the guard above.
		Prefs.setCompanionScanActive(prefs, false);
		if (Prefs.getScanDialog(prefs) != null) {
			Prefs.getScanDialog(prefs).dismiss();
			Prefs.setScanDialog(prefs, null);
		}

		try {
			Log.d("RedAlertWallpaper:Prefs", "deviceManager.associate results, starting chooser");
			// The chooser's result returns to prefs with the hash code of DalyBmsPoller's class as
			// its request code, so the result handler in Prefs must compare against that same
			// value.
			prefs.startIntentSenderForResult(chooserLauncher, DalyBmsPoller.class.hashCode(), null, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e("RedAlertWallpaper:Prefs", "Failed to send intent");
		}
	}

	@Override
	public void onFailure(CharSequence error) {
		// only respond if dialog is still shown for BLE scanning
		if (!Prefs.isCompanionScanActive(prefs)) return;
		// Performs the same cleanup as onDeviceFound, so a failure arriving after a timeout or a
		// found device is ignored.
		Prefs.getUiHandler(prefs).removeCallbacks(Prefs.getScanTimeoutTask(prefs));
		Prefs.setCompanionScanActive(prefs, false);
		if (Prefs.getScanDialog(prefs) != null) {
			Prefs.getScanDialog(prefs).dismiss();
			Prefs.setScanDialog(prefs, null);
		}
		Log.d("RedAlertWallpaper:Prefs", "deviceManager.associate Nothing found");
		Toast.makeText(prefs, "Couldn't access any Daly Bluetooth devices", Toast.LENGTH_LONG).show();
	}
}
