/*
 * Broadcast receiver that ignores the intent's contents and makes its DataTransferMonitor refresh
 * connectivity for each broadcast it is registered for.
 */
package com.veldevik.redalertwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SpeedRefreshReceiver extends BroadcastReceiver {
	
	private final DataTransferMonitor monitor;
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		DataTransferMonitor.refreshConnectivity(monitor);
	}
	
	SpeedRefreshReceiver(final DataTransferMonitor owner) {
		this.monitor = owner;
	}
}
