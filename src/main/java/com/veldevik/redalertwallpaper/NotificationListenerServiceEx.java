/*
 * Notification listener that relays posted and removed notifications to the rest of the app as
 * broadcasts limited to this package. In onCreate it registers a non-exported receiver for cancel
 * and status-request actions and announces ServiceRunning true. In onDestroy it announces false,
 * then unregisters the receiver. Each posted notification is flattened into extras: identity,
 * timing, flags, text, keys, visibility, a shortcut id on API 26+, and a mark-read-or-reply flag
 * on API 28+, plus the content view for packages that KikAlertManager.isKikPackage accepts.
 * Removed notifications carry a smaller set of extras.
 */
package com.veldevik.redalertwallpaper;

import android.app.Notification;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class NotificationListenerServiceEx extends NotificationListenerService
{
	/**
	 * Lives from onCreate until onDestroy; the null check there guards against unregistering
	 * twice.
	 */
	private NotificationCancelReceiver receiver = null;

	@Override
	public void onCreate()
	{
		super.onCreate();

		//setup receiver for cancel and status requests
		this.receiver = new NotificationCancelReceiver(this);
		IntentFilter filter = new IntentFilter("com.veldevik.redalertwallpaper.intent.action.CANCEL_NOTIFICATION");
		filter.addAction("com.veldevik.redalertwallpaper.intent.action.SERVICESTATUSREQ");
		// RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching the receiver.
		ContextCompat.registerReceiver(this, this.receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		//inform we have opened
		Intent intent = new Intent("com.veldevik.redalertwallpaper.intent.action.SERVICESTATUSANS");
		// setPackage restricts delivery to receivers inside this app.
		intent.setPackage(getPackageName());
		intent.putExtra("ServiceRunning", true);
		// Sent after registration, so a status request that follows this announcement already has
		// a receiver.
		sendBroadcast(intent);

		Log.d("RedAlertWallpaper:NotificationListenerService", "NotificationListenerService started");
	}

	@Override
	public void onDestroy()
	{
		//report not running
		Intent intent = new Intent("com.veldevik.redalertwallpaper.intent.action.SERVICESTATUSANS");
		intent.setPackage(getPackageName());
		intent.putExtra("ServiceRunning", false);
		sendBroadcast(intent);

		//remove receiver
		if (this.receiver != null)
		{
			unregisterReceiver(this.receiver);
			this.receiver = null;
		}

		Log.d("RedAlertWallpaper:NotificationListenerService", "NotificationListenerService shut down");

		super.onDestroy();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn)
	{
		Log.d("RedAlertWallpaper:NotificationListenerService", "New notification: " + sbn.toString() + " TickerText: " + sbn.getNotification().tickerText);

		//create intent
		Intent intent = new Intent("com.veldevik.redalertwallpaper.intent.action.NEW_NOTIFICATION");
		intent.setPackage(getPackageName());

		//add package name
		intent.putExtra("Notification_Package", sbn.getPackageName());

		//add extra data
		intent.putExtra("Notification_ID", sbn.getId());
		intent.putExtra("Notification_Timestamp", sbn.getPostTime());
		intent.putExtra("Notification_IconID", sbn.getNotification().icon);
		intent.putExtra("Notification_Flags", sbn.getNotification().flags);
		intent.putExtra("Notification_Category", sbn.getNotification().category);
		// Tag and ticker text are added only when non-null, so receivers find those keys absent
		// rather than mapped to null.
		if (sbn.getTag() != null)
		{
			intent.putExtra("Notification_Tag", sbn.getTag());
		}
		if (sbn.getNotification().tickerText != null)
		{
			intent.putExtra("Notification_TickerText", sbn.getNotification().tickerText.toString());
		}

		//add title and text if present
		if (sbn.getNotification().extras.containsKey(android.app.Notification.EXTRA_TITLE))
		{
			// Objects.toString turns a possibly styled CharSequence into a plain String, and a
			// null value stays null.
			intent.putExtra("Notification_Title", java.util.Objects.toString(sbn.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE), null));
			Log.d("RedAlertWallpaper:NotificationListenerService",
				"Notification Title: " + sbn.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
		}

		if (sbn.getNotification().extras.containsKey(android.app.Notification.EXTRA_TEXT))
		{
			intent.putExtra("Notification_Text", java.util.Objects.toString(sbn.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT), null));
		}

		intent.putExtra("Notification_KEY", sbn.getKey());
		intent.putExtra("Notification_GroupKey", sbn.getGroupKey());
		intent.putExtra("Notification_Visibility", sbn.getNotification().visibility);

		// add in shortcut reference, available on API26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			intent.putExtra("Notification_Shortcut", sbn.getNotification().getShortcutId());
		}

		//notification reply/mark read & content view
		boolean markReadOrReplyReady = false;
		// Actions can be null when a notification has none; semantic actions exist from API 28.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && sbn.getNotification().actions != null)
		{
			//check if we are reply / mark read enabled
			for (android.app.Notification.Action action : sbn.getNotification().actions)
			{
				// Any one mark-as-read or reply action sets the flag, and later actions never
				// clear it.
				if (action.getSemanticAction() == android.app.Notification.Action.SEMANTIC_ACTION_MARK_AS_READ
					|| action.getSemanticAction() == android.app.Notification.Action.SEMANTIC_ACTION_REPLY)
				{
					markReadOrReplyReady = true;
				}
			}
		}
		Log.d("RedAlertWallpaper:NotificationListenerService", "Notification ReplyOrMark : " + markReadOrReplyReady);
		intent.putExtra("Notification_CanMarkReadOrReply", markReadOrReplyReady);

		try
		{
			//content view (custom layout)
			if (sbn.getNotification().contentView != null && KikAlertManager.isKikPackage(sbn.getPackageName()))
			{
				intent.putExtra("Notification_ContentView", sbn.getNotification().contentView);
			}
		}
		catch (Exception ex)
		{
			Log.d("RedAlertWallpaper:NotificationListenerService", "Exception writing contentview: " + ex.getMessage());
		}

		//broadcast
		try
		{
			// Failures are logged, so a notification that cannot be broadcast does not throw out
			// of the listener callback.
			sendBroadcast(intent);
		}
		catch (Exception exc)
		{
			//log rather than throw
			Log.e("RedAlertWallpaper:NotificationListenerService", "Failed to broadcast intent to wallpaper: " + exc.getMessage());
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn)
	{
		Log.d("RedAlertWallpaper:NotificationListenerService", "Notification removed: " + sbn.toString());

		//build intent
		Intent intent = new Intent("com.veldevik.redalertwallpaper.intent.action.REMOVED_NOTIFICATION");
		// Removal events carry identity, flags, category, tag and the title, which the title filters read.
		intent.setPackage(getPackageName());

		//add package name
		intent.putExtra("Notification_Package", sbn.getPackageName());
		intent.putExtra("Notification_ID", sbn.getId());
		intent.putExtra("Notification_Timestamp", sbn.getPostTime());
		intent.putExtra("Notification_Flags", sbn.getNotification().flags);
		intent.putExtra("Notification_Category", sbn.getNotification().category);
		if (sbn.getTag() != null)
		{
			intent.putExtra("Notification_Tag", sbn.getTag());
		}
		// Unlike the posted path, the title is always put, and it is null when the extras have no
		// title.
		intent.putExtra("Notification_Title", java.util.Objects.toString(sbn.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE), null));

		//broadcast
		sendBroadcast(intent);
	}
}
