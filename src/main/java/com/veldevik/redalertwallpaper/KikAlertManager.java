/*
 * Turns Kik notifications ("kik.android") from a NotificationConnector into a GREEN, YELLOW or RED
 * alert level, using the message count read from the notification title and thresholds held in
 * shared preferences. Adding the first listener registers for preference changes and loads the
 * settings. Enabling Kik in the preferences then attaches to the host, and disabling it detaches
 * and resets. A posted notification stores the count, sender and notification, and listeners are
 * told only when the level crosses a threshold. A removed notification schedules resetTask one
 * second later, and a new post cancels it.
 */
package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.widget.RemoteViews;

import app.alert.AlertLevel;
import app.alert.AlertProviderListener;
import app.alert.PostedNotificationListener;
import app.alert.AlertProvider;

import java.util.Iterator;
import java.util.Vector;

public class KikAlertManager implements SharedPreferences.OnSharedPreferenceChangeListener, PostedNotificationListener, AlertProvider {

	private static final String TAG = "RedAlertWallpaper:KikAlertManager";

	/**
	 * The first listener added starts preference tracking, and removing the last one shuts it
	 * down.
	 */
	private Vector<AlertProviderListener> listeners = new Vector<AlertProviderListener>();
	private AlertLevel level = AlertLevel.GREEN;
	private SharedPreferences prefs;
	private boolean started = false;
	private Context context;

	private boolean kikEnabled;

	/**
	 * A threshold of 0 disables that level; after loading, yellow is forced to 0 when red is
	 * nonzero and not above yellow.
	 */
	private int redThreshold;
	private int yellowThreshold;

	private String customReason = null;

	/**
	 * While this is null, isAvailable is false and addListener/removeListener return at once.
	 */
	private NotificationConnector host = null;

	private boolean dismissNotifications;
	private int messageCount = 0;

	private PostedNotification notification;

	private String sender = null;

	private boolean showName;

	private Handler handler;

	/**
	 * A single instance, so removeCallbacks can cancel a pending delayed post.
	 */
	private final Runnable resetTask = new MessageClearTask(this);

	KikAlertManager(Context context, NotificationConnector notificationHost) {
		this.context = context;
		this.prefs = context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
		this.host = notificationHost;
		// The no-argument Handler binds to the constructing thread's Looper, so this must be built
		// on a thread that has one.
		this.handler = new Handler();
	}

	// Static accessors for helper classes in this package
	static Vector<AlertProviderListener> listenersOf(KikAlertManager manager) {
		return manager.listeners;
	}

	static AlertLevel levelOf(KikAlertManager manager) {
		return manager.level;
	}

	static void setLevel(KikAlertManager manager, AlertLevel level) {
		manager.level = level;
	}

	static void setNotification(KikAlertManager manager, PostedNotification notification) {
		manager.notification = notification;
	}

	static void setMessageCount(KikAlertManager manager, int messageCount) {
		manager.messageCount = messageCount;
	}

	static void setSender(KikAlertManager manager, String sender) {
		manager.sender = sender;
	}

	private void stop() {
		// The started flag makes repeated stops harmless; detaching comes before reset, so no
		// further posts reach this object.
		if (started) {
			Log.d(TAG, "Stopping");

			host.removeListener(this);

			reset();

			started = false;
		}
	}

	private void start() {
		// Starting needs a host and runs at most once until stop clears the flag.
		if (!started && isAvailable()) {
			host.addListener(this);

			started = true;

			Log.d(TAG, "Started up");
		}
	}

	public static boolean isKikPackage(String p_packageName) {
		return (p_packageName != null && p_packageName.equalsIgnoreCase("kik.android"));
	}

	@Override
	public String describe(boolean showName) {
		// Priority order: the sender (only if both the caller and the "prefKikShowName" setting
		// allow it and it is non-empty), then the custom reason, then count text; for example, a
		// count of 3 gives "3 New Kik Transmissions". A GREEN level gives null.
		if (level != AlertLevel.GREEN) {
			if (showName && this.showName) {
				if (sender != null && sender.length() > 0) {
					return sender;
				}
			}

			if (customReason != null) {
				return customReason;
			}

			if (messageCount == 1) {
				return "New Kik Transmission";
			} else {
				return messageCount + " New Kik Transmissions";
			}
		}

		return null;
	}

	@Override
	public boolean onNotificationRemoved(PostedNotification p_info) {
		if (p_info.packageName.equalsIgnoreCase("kik.android")) {
			Log.d(TAG, "Dismissed Message Notification, delayed");

			// Dropping any earlier pending reset leaves only one, which fires 1000 ms after the
			// latest removal unless a new post cancels it.
			handler.removeCallbacks(resetTask);
			handler.postDelayed(resetTask, 1000);

			return true;
		}

		return false;
	}

	@Override
	public void reset() {
		// resets the level without notifying the listeners
		level = AlertLevel.GREEN;

		// The notification is cancelled only when dismissing is enabled and a notification is
		// held.
		if (dismissNotifications && isAvailable() && notification != null) {
			Log.d(TAG, "Cancelling Notifications");

			host.cancelNotification(notification);
		}

		messageCount = 0;
		notification = null;
		sender = null;

		// Stops a queued delayed reset from running again after this one.
		handler.removeCallbacks(resetTask);
	}

	@Override
	public boolean onNotificationPosted(PostedNotification p_info) {
		if (p_info.packageName.equalsIgnoreCase("kik.android")) {
			int messages = 0;

			// Kik notifications are claimed (return true) even when no content view or title can
			// be read; the stored state then stays unchanged.
			RemoteViews content = p_info.extras.getParcelable("Notification_ContentView");
			if (content != null) {
				AlertText values = RedAlertUtils.extractNotificationContent(content);

				if (values != null && values.label != null && values.label.trim().length() > 0) {
					// a title starting with a number carries the message count, otherwise it names the sender
					boolean countInTitle = false;
					// Example: "3 new messages" gives rawCount "3", so the count is 3 and the
					// sender is null. A title with no space, such as "Team chat", names the sender
					// with a count of 1. A title of exactly "kik" clears the sender with a count
					// of 1.
					if (!values.label.trim().equalsIgnoreCase("kik") && values.label.indexOf(' ') > 0) {
						String rawCount = values.label.substring(0, values.label.indexOf(' '));

						try {
							Integer.parseInt(rawCount);
							countInTitle = true;
						} catch (NumberFormatException e) {
							countInTitle = false;
						}
					}

					if (!countInTitle) {
						if (values.label.trim().equalsIgnoreCase("kik")) {
							sender = null;
						} else {
							sender = values.label.trim();

							// The comma search starts at index 10. For "Alpha Beta, Gamma" the
							// comma sits at 10 and text follows it, so the sender becomes "Alpha
							// Beta, ...". Commas before index 10 and a trailing comma are ignored.
							if (sender.indexOf(',', 10) > 0 && sender.indexOf(',', 10) + 1 < sender.length()) {
								sender = sender.substring(0, sender.indexOf(',', 10));
								sender += ", ...";
							}
						}

						messages = 1;
					} else {
						if (values.label.indexOf(' ') > 0) {
							String rawCount = values.label.substring(0, values.label.indexOf(' '));

							try {
								messages = Integer.parseInt(rawCount);
							} catch (NumberFormatException e) {
								Log.w(TAG, "Unhandled Notification - unable to convert expected messagecount in title - " + values.label);

								return true;
							}

							sender = null;
						} else {
							Log.w(TAG, "Unhandled Notification - unable to find expected messagecount in title - " + values.label);

							return true;
						}
					}
				} else {
					Log.d(TAG, "Unhandled Notification - extracting info failed or title empty");

					return true;
				}
			} else {
				Log.d(TAG, "Unhandled Notification - contentview == null");

				return true;
			}

			// A count of zero or less, for example from a title "0 new", claims the notification
			// but changes nothing.
			if (messages > 0) {
				// A new message cancels a reset that an earlier removal scheduled.
				handler.removeCallbacks(resetTask);

				messageCount = messages;
				notification = p_info;

				Log.d(TAG, "New Kik Messages: " + messages + " Sender: " + sender);

				Iterator<AlertProviderListener> iter = listeners.iterator();

				AlertLevel newLevel = AlertLevel.GREEN;
				// RED is raised whenever the count reaches the red threshold. YELLOW is raised
				// only from GREEN. Raising passes false and lowering passes true. With the
				// defaults (yellow 1, red 2), a count of 1 from GREEN gives YELLOW, and 2 gives
				// RED.
				if (redThreshold > 0 && messages >= redThreshold && level != AlertLevel.RED) {
					newLevel = AlertLevel.RED;
					level = newLevel;

					while (iter.hasNext()) {
						iter.next().onAlertLevelChanged(newLevel, false, this);
					}

					return true;
				} else if (yellowThreshold > 0 && messages >= yellowThreshold && level != AlertLevel.YELLOW && level != AlertLevel.RED) {
					newLevel = AlertLevel.YELLOW;
					level = newLevel;

					while (iter.hasNext()) {
						iter.next().onAlertLevelChanged(newLevel, false, this);
					}

					return true;
				} else {
					// Continuing the example: a count of 1 while RED skips this branch (1 is not
					// below 1) and the next branch lowers the level to YELLOW. A count of 5 while
					// RED matches no branch and notifies nobody.
					if (yellowThreshold > 0 && messages < yellowThreshold && level != AlertLevel.GREEN) {
						newLevel = AlertLevel.GREEN;
						level = newLevel;

						while (iter.hasNext()) {
							iter.next().onAlertLevelChanged(newLevel, true, this);
						}

						return true;
					} else if ((redThreshold > 0 && messages < redThreshold) && (level != AlertLevel.YELLOW && level != AlertLevel.GREEN)) {
						// When yellow is disabled, dropping below red falls straight to GREEN.
						if (yellowThreshold == 0) {
							newLevel = AlertLevel.GREEN;
						} else {
							newLevel = AlertLevel.YELLOW;
						}

						level = newLevel;

						while (iter.hasNext()) {
							iter.next().onAlertLevelChanged(newLevel, true, this);
						}

						return true;
					} else {
						// don't register any change
						return true;
					}
				}
			} else {
				return true;
			}
		}

		return false;
	}

	@Override
	public ImageEntry getSettings() {
		return null;
	}

	public AlertLevel getAlertLevel() {
		return level;
	}

	public boolean isAvailable() {
		return host != null;
	}

	public void addListener(AlertProviderListener p_listener) {
		if (!isAvailable()) {
			return;
		}

		// A duplicate is still added, so that listener is notified twice per change until it is
		// removed twice.
		if (listeners.contains(p_listener)) {
			Log.e(TAG, "Trying to double add listener");
		}

		listeners.add(p_listener);

		// Only the first listener triggers setup; the null key makes onSharedPreferenceChanged
		// load every setting and possibly start.
		if (listeners.size() == 1) {
			Log.d(TAG, "Preparing to start");

			prefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(prefs, null);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Every setting is reread from the prefs field whatever the key, so the arguments are not
		// used.
		kikEnabled = prefs.getBoolean("prefKikEnable", false);
		showName = prefs.getBoolean("prefKikShowName", true);
		dismissNotifications = prefs.getBoolean("prefKikDismissNotifications", false);

		yellowThreshold = prefs.getInt("prefAlarmYellowKik", 1);
		redThreshold = prefs.getInt("prefAlarmRedKik", 2);

		// Example: yellow 3 and red 2 set yellow to 0, so only red applies. Red 0 keeps yellow.
		if (redThreshold <= yellowThreshold && redThreshold != 0) {
			yellowThreshold = 0;
		}

		// The custom reason applies only when "prefEnableCustomReasonKik" is false; an empty
		// string counts as none.
		if (!prefs.getBoolean("prefEnableCustomReasonKik", true)) {
			customReason = prefs.getString("prefCustomReasonKikText", null);

			if (customReason != null && customReason.length() == 0) {
				customReason = null;
			}
		} else {
			customReason = null;
		}

		if (kikEnabled) {
			start();
		} else {
			stop();
		}
	}

	public void removeListener(AlertProviderListener p_listener) {
		if (!isAvailable()) {
			return;
		}

		// Vector.remove drops only the first matching occurrence.
		if (!listeners.remove(p_listener)) {
			Log.e(TAG, "Listener to remove not found");
		}

		// Once no listener remains, settings are no longer tracked and stop resets the state
		// without notifying anyone.
		if (listeners.isEmpty()) {
			Log.d(TAG, "Shutting down");

			prefs.unregisterOnSharedPreferenceChangeListener(this);
			stop();
		}
	}
}
