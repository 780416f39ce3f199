/*
 * When run, ends the Prefs companion scan, dismisses and forgets any open scan dialog, and shows a
 * long toast saying nothing was found.
 */
package com.veldevik.redalertwallpaper;

import android.widget.Toast;

class BluetoothTimeoutTask implements Runnable {
	
	private final Prefs prefs;
	
	BluetoothTimeoutTask(final Prefs owner) {
		this.prefs = owner;
	}
	
	@Override
	public void run() {
		Prefs.setCompanionScanActive(prefs, false);
		if (Prefs.getScanDialog(prefs) != null) {
			Prefs.getScanDialog(prefs).dismiss();
			Prefs.setScanDialog(prefs, null);
		}
		Toast.makeText(prefs, "Timed out. No Daly Bluetooth devices found",
				Toast.LENGTH_LONG).show();
	}
}
