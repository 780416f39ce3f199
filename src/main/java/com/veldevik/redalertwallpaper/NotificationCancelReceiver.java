/*
 * Broadcast receiver for a NotificationListenerServiceEx that handles two actions, both only for
 * intents addressed to the service's own package. It cancels a posted notification by its key, or
 * answers a status request with a broadcast saying the service is running.
 */
package com.veldevik.redalertwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class NotificationCancelReceiver extends BroadcastReceiver {
	final NotificationListenerServiceEx service;
	NotificationCancelReceiver(NotificationListenerServiceEx service) {
		this.service=service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getPackage()!=null && intent.getPackage().equals(service.getPackageName())) {
			if (intent.getAction().equals("com.veldevik.redalertwallpaper.intent.action.CANCEL_NOTIFICATION")) {
				// The ID is only logged; cancelling uses the Notification_KEY extra, and without a
				// key nothing is cancelled.
				int id=intent.getExtras().getInt("Notification_ID", 0);
				Log.d("RedAlertWallpaper:NotificationListenerService", "Received request to cancel notification ID "+id);
				if (intent.getStringExtra("Notification_KEY")!=null) {
					service.cancelNotification(intent.getStringExtra("Notification_KEY"));
				} else {
					Log.e("RedAlertWallpaper:NotificationListenerService", "No key found to cancel notification");
				}
			} else if (intent.getAction().equals("com.veldevik.redalertwallpaper.intent.action.SERVICESTATUSREQ")) {
				Intent ans=new Intent("com.veldevik.redalertwallpaper.intent.action.SERVICESTATUSANS");
				// The answer is limited to the own package as well.
				ans.setPackage(service.getPackageName());
				ans.putExtra("ServiceRunning", true);
				service.sendBroadcast(ans);
			}
		} else {
			Log.w("RedAlertWallpaper:NotificationListenerService", "Received intent from another package, ignoring");
		}
	}
	
}
