package app.alert;

import com.veldevik.redalertwallpaper.PostedNotification;

/**
 * Told of each notification posted or removed; true when the listener consumed it.
 */
public abstract interface PostedNotificationListener {
	public abstract boolean onNotificationPosted(PostedNotification notification);

	public abstract boolean onNotificationRemoved(PostedNotification notification);
}
