package app.alert;

import com.veldevik.redalertwallpaper.PostedNotification;

/**
 * Click callbacks for a notification item.
 */
public abstract interface SelectionListener {
	public abstract boolean onItemClick(PostedNotification notification);

	public abstract boolean onItemLongClick(PostedNotification notification);
}
