package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.alert.AlertLevel;
import app.alert.AlertProviderListener;
import app.alert.PostedNotificationListener;
import app.alert.AlertProvider;

import java.util.Iterator;
import java.util.Vector;

/**
 * Alert manager for Skype notifications. Raises the configured alert level on missed calls and
 * new messages, optionally filtered by caller name.
 */
public class SkypeAlertManager  implements SharedPreferences.OnSharedPreferenceChangeListener, PostedNotificationListener, AlertProvider {
	/**
	 * Listeners are kept only while at least one is registered; the first add loads settings and
	 * may start, the last removal unregisters and stops.
	 */
	private Vector <AlertProviderListener> listeners = new Vector <>();

	/**
	 * Holds the accepted missed-call notifications in arrival order; describe() reads the last one
	 * for the caller name, and a dismiss removes by notification id.
	 */
	private Vector <PostedNotification> missedCalls = new Vector <> ();
	private AlertLevel alertLevel = AlertLevel.GREEN;
	private SharedPreferences prefs;
	private String customReason = null;

	private NotificationConnector notifier = null;
	private AlertLevel missedCallLevel = AlertLevel.GREEN;
	private AlertLevel messageLevel = AlertLevel.GREEN;
	private int messageCount = 0;
	private String messageText = null;
	/**
	 * Only the latest message notification is kept, since each new one overwrites it; reset()
	 * cancels just this one.
	 */
	private PostedNotification pendingNotification;
	private boolean dismissNotifications;

	private boolean started;
	private boolean showCallerNames;
	private boolean showMessageNames;
	private String includeFilter;
	private String excludeFilter;

	// context can't be null
	SkypeAlertManager(Context context, NotificationConnector connector) {
		// All settings are read from this file; its change listener is registered only while
		// listeners exist.
		prefs = context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
		notifier = connector;
	}

	/**
	 * Deregisters from the notification connector if started and sets the alert level to GREEN.
	 */
	private void stop() {
		// nothing to do if not currently registered
		if (started) {
			Log.d("RedAlertWallpaper:SkypeAlertManager", "Stopping");

			notifier.removeListener(this);
			reset();

			started = false;
		}
	}

	/**
	 * Registers with the notification connector if not already started and enabled.
	 */
	private void start() {
		// nothing to do if alreadys started or disabled
		if (!started && isEnabled()) {
			notifier.addListener(this);

			started = true;

			Log.d("RedAlertWallpaper:SkypeAlertManager", "Started up");
		}
	}

	/**
	 * Returns a text describing the current state of the manager.
	 *
	 * @param longVersion if a longer version, e.g. with caller names, is desired
	 * @return a text describing the current state of the manager. Returns null if there is no
	 * alert.
	 */
	@Override
	public String describe(boolean longVersion) {
		String reason = null;

		// GREEN means no alert, so null is returned regardless of the stored counters.
		if (alertLevel != AlertLevel.GREEN) {
			reason = customReason;

			if (reason == null) {
				// Calls win over messages only when their configured level is the one currently
				// shown; otherwise the message branch explains it.
				if (missedCallLevel == alertLevel && !missedCalls.isEmpty()) {
					String names = null;

					if (longVersion && showCallerNames) {
						String callerName = missedCalls.lastElement().extras.getString(
								"Notification_TickerText");

						if (callerName.indexOf("\n") > 0) {
							// The substring ends one character before the newline, so the
							// character just before it is dropped too; for "Anna:\nMissed call"
							// this yields "Anna".
							names = callerName.substring(0, callerName.indexOf("\n")-1).trim();
						}

						if (names != null && !names.isEmpty()) {
							reason = names;
						} else {
							names = null;
						}
					}

					if (names == null) {
						if (missedCalls.size() > 1) {
							reason = String.valueOf(missedCalls.size()) + " Missed Skype Calls";
						} else {
							reason = "Missed Skype Call";
						}
					}
				} else {
					// Reached when both kinds are pending but neither level matches the shown one,
					// which falls back to the generic text.
					if (messageLevel == alertLevel && messageCount > 0) {
						if (messageCount > 1 || messageText == null || messageText.isEmpty()) {
							reason = String.valueOf(messageCount) + " New Skype Messages";
						} else {
							if (longVersion && showMessageNames) {
								reason = messageText;
							} else {
								reason = "New Skype Message";
							}
						}
					} else {
						reason = "New Skype Message Or Calls";
					}
				}
			}
		}

		return reason;
	}

	/**
	 * Handles a removed Skype notification, like a dismissed missed call, and hides the
	 * respective alert.
	 *
	 * @param elem the removed notification
	 * @return true if processed, false to allow other alert managers to receive the event
	 */
	@Override
	public boolean onNotificationRemoved(PostedNotification elem) {
		boolean found = false;

		// Any Skype notification is claimed (true) even when nothing changes, so other managers
		// never see Skype removals.
		if (elem.packageName.equalsIgnoreCase("com.skype.raider")) {
			if (alertLevel != AlertLevel.GREEN) {
				// message or call
				if (elem.id == 536870912) {
					if (messageCount > 0) {
						Log.d("RedAlertWallpaper:SkypeAlertManager", "Dismissed Message Notification");

						// reset all
						messageCount = 0;
						pendingNotification = null;
						messageText = null;

						// After messages are cleared, the level falls back to the missed-call
						// level if calls remain, else GREEN.
						AlertLevel newAlertLevel =
								(! missedCalls.isEmpty()) ? missedCallLevel : AlertLevel.GREEN;

						if (alertLevel != newAlertLevel) {
							alertLevel = newAlertLevel;

							for (AlertProviderListener listener : listeners) {
								// The second argument is true for removals and false for new
								// alerts in onNotificationPosted.
								listener.onAlertLevelChanged(alertLevel, true, this);
							}
						}
					}
				} else {
					for (Iterator <PostedNotification> i = missedCalls.iterator(); i.hasNext(); ) {

						PostedNotification call = i.next();

						if (call.id == elem.id) {
							Log.d("RedAlertWallpaper:SkypeAlertManager", "Dismissed Call Notification ID " + elem.id + " found and removed");

							// remove call
							i.remove();
							found = true;

							// any calls left?
							if (missedCalls.isEmpty()) {
								// With no calls left, remaining messages keep their level;
								// otherwise the alert clears.
								AlertLevel newAlertLevel =
										(messageCount > 0) ? messageLevel : AlertLevel.GREEN;

								if (alertLevel != newAlertLevel) {
									alertLevel = newAlertLevel;

									for (AlertProviderListener listener : listeners) {
										listener.onAlertLevelChanged(alertLevel, true, this);
									}
								}
							}
						} // if matching ID
					} // for all calls in list

					if (!found) {
						Log.d("RedAlertWallpaper:SkypeAlertManager", "Unhandled remove notification" + elem.id + " (uninteresting or filtered)");
					}
				} // else - message or call
			} // if not alert

			found = true;
		}

		return found;
	}

	/**
	 * Notifies the manager that this alert is no longer interesting and he can silently remove it.
	 */
	@Override
	public void reset() {
		// Listeners are not notified here; callers use this for silent clearing.
		alertLevel = AlertLevel.GREEN;

		// remove any pending notifications
		if (dismissNotifications && isEnabled()) {
			if (pendingNotification != null || ! missedCalls.isEmpty()) {
				Log.d("RedAlertWallpaper:SkypeAlertManager", "Cancelling Notifications");
			}

			if (pendingNotification != null) {
				notifier.cancelNotification(pendingNotification);
			}

			for (Iterator<PostedNotification> i = missedCalls.iterator(); i.hasNext(); ) {
				PostedNotification toDismiss = i.next();
				// Removing through the iterator before cancelling avoids a concurrent-modification
				// failure while looping over the vector.
				i.remove();
				notifier.cancelNotification(toDismiss);
			}
		}

		missedCalls.removeAllElements();
		messageCount = 0;
		pendingNotification = null;
		messageText = null;
	}

	/**
	 * Processes data from notifications. If it matches Skype and data is present, it filters for
	 * the right type of message and handles the event.
	 *
	 * @param elem the posted notification
	 * @return true if processed, false if not Skype related
	 */
	@Override
	public boolean onNotificationPosted(PostedNotification elem) {
		boolean found = false;

		if (elem.packageName.equalsIgnoreCase("com.skype.raider")) {
			String title = elem.extras.getString("Notification_TickerText");

			if (title != null) {
				Log.d("RedAlertWallpaper:SkypeAlertManager", "New Skype Notification - ID: " + elem.id + "Icon: " + elem.extras.getInt("Notification_IconID", 0));

				// 2130837877 is Skype's missed call icon resource id
				if (elem.extras.getInt("Notification_IconID", 0) == 2130837877 ||
						title.contains("Missed call")) {
					Log.d("RedAlertWallpaper:SkypeAlertManager", "New Missed Call Notification");

					if (elem.extras.getInt("Notification_IconID", 0) != 2130837877) {
						Log.w("RedAlertWallpaper:SkypeAlertManager", "Icon ID not recognized! - " + elem.extras.getInt("Notification_IconID", 0));
					}

					if (missedCallLevel != AlertLevel.GREEN) {
						String caller = "";

						if (title.indexOf("\n") > 0) {
							// Same name extraction as describe(): the character before the newline
							// is dropped.
							caller = title.substring(0, title.indexOf("\n") - 1).trim();
						}

						String lowerCaller = caller.toLowerCase();

						// filter
						// default - accept
						boolean accept = true;

						// Check if include filter matches, if it exists
						if (includeFilter != null && !includeFilter.trim().isEmpty() &&
								!lowerCaller.isEmpty()) {
							// Filters are lower-cased when read from settings and split on runs of
							// spaces; any matching word includes or excludes.
							String[] splitIncludes = includeFilter.trim().split("[ ]+");

							accept = false;

							for (String include : splitIncludes) {
								if (lowerCaller.contains(include)) {
									// done - dance is over
									accept = true;
									break;
								}
							}
						}

						if (accept) {
							// Now process excludes
							if (excludeFilter != null && !excludeFilter.trim().isEmpty() &&
									!lowerCaller.isEmpty()) {
								// Exclusion is checked only after inclusion, so a caller matching
								// both is rejected.
								String[] splitExcludes = excludeFilter.trim().split("[ ]+");

								for (String exclude : splitExcludes) {
									if (lowerCaller.contains(exclude)) {
										// done - dance is over
										accept = false;
										break;
									}
								}
							}
						}

						Log.d("RedAlertWallpaper:SkypeAlertManager", "New Missed Call from " + caller + ", Filter Hit: " + accept + ", Alert Setting for Missed Calls: " + missedCallLevel);

						if (accept) {
							missedCalls.add(elem);

							// Listeners are told only on the first call and only when the level
							// rises from GREEN, or from YELLOW to RED; it never lowers here.
							if (missedCalls.size() == 1 &&
									(alertLevel == AlertLevel.GREEN ||
									(alertLevel == AlertLevel.YELLOW && missedCallLevel == AlertLevel.RED))) {
								alertLevel = missedCallLevel;

								for (AlertProviderListener listener : listeners) {
									listener.onAlertLevelChanged(alertLevel, false, this);
								}
							}
						}
					}
				} else if (elem.id == 536870912 ||
						elem.extras.getInt("Notification_IconID", 0) == 2130837884) {
					Log.d("RedAlertWallpaper:SkypeAlertManager", "New Message Notification");

					// When AlertLevel is Green, switch to it. When it's currently Yellow,
					// and new Alert is Red, switch as well
					if (messageLevel != AlertLevel.GREEN) {
						int newMessageCount = 1;
						String currentMessageText = null;
						// A newline means a single message whose sender precedes it; otherwise a
						// leading number like "3 new messages" gives the count, defaulting to 1.
						if (title.indexOf("\n") > 0) {
							currentMessageText = title.substring(0, title.indexOf("\n") - 1).trim();
						} else if (title.indexOf(" ") > 0) {
							try {
								newMessageCount = Integer.parseInt(title.substring(0,
										title.indexOf(" ")).trim());
							} catch (NumberFormatException e) {
								Log.w("RedAlertWallpaper:SkypeAlertManager", "Parse Int error, ticker text: " + title);
							}
						}

						// overwrite message text and pending notification
						messageText = currentMessageText;
						pendingNotification = elem;

						// only change, if either no alert, or upgrade in levels
						if (messageCount == 0 && (alertLevel == AlertLevel.GREEN ||
								(alertLevel == AlertLevel.YELLOW &&
										messageLevel == AlertLevel.RED))) {
							messageCount = newMessageCount;
							alertLevel = messageLevel;
							for (AlertProviderListener listener : listeners) {
								listener.onAlertLevelChanged(alertLevel, false, this);
							}
							return true;
						}

						messageCount = newMessageCount;
					}
				} else {
					Log.d("RedAlertWallpaper:SkypeAlertManager", "Unhandled Skype Notification - " + elem.extras.getInt("Notification_IconID", 0));
				}
			} else {
				Log.d("RedAlertWallpaper:SkypeAlertManager", "Unhandled Skype Notification - ticker text empty");
			}

			// still handled
			found = true;
		}

		return found;
	}

	@Override
	public ImageEntry getSettings() {
		return null;
	}

	/**
	 * @return the current alert level (as determined by the manager), must not be null
	 */
	public AlertLevel getAlertLevel() {
		return alertLevel;
	}

	/**
	 * @return if the manager is currently enabled or not
	 */
	public boolean isEnabled() {
		// enabled as long as a notification connector is present
		return notifier != null;
	}

	/**
	 * Adds a Listener as long as the manager is active.
	 */
	public void addListener(AlertProviderListener listener) {
		// if not enabled, bow out
		if (!isEnabled()) return;

		if (listeners.contains(listener)) {
			Log.e("RedAlertWallpaper:SkypeAlertManager", "Trying to double add listener");
		}

		// add listener to list
		listeners.add(listener);

		// first listener, follow by start
		if (listeners.size() == 1) {
			Log.d("RedAlertWallpaper:SkypeAlertManager", "Preparing to start");

			prefs.registerOnSharedPreferenceChangeListener(this);

			// kick off settings read
			onSharedPreferenceChanged(prefs, null);
		}

	}

	/**
	 * Removes a Listener.
	 */
	public void removeListener(AlertProviderListener listener) {
		if (!isEnabled()) return;

		if (!listeners.remove(listener)) {
			Log.e("RedAlertWallpaper:SkypeAlertManager", "Listener to remove not found");
		}

		// stop if need be
		if (listeners.isEmpty()) {
			Log.d("RedAlertWallpaper:SkypeAlertManager", "Shutting down");
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			stop();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
											String prefId) {

		AlertLevel missedLevel;

		// check all if needed
		switch (Integer.parseInt(prefs.getString("prefAlertSkypeMissedCall", "0"))) {
			case 1:
				missedLevel = AlertLevel.YELLOW;
				break;
			case 2:
				missedLevel = AlertLevel.RED;
				break;
			default:
				missedLevel = AlertLevel.GREEN;
				break;
		}

		AlertLevel messageAlertLevel;

		switch (Integer.parseInt(prefs.getString("prefAlertSkypeMessages", "0"))) {
			case 1:
				messageAlertLevel = AlertLevel.YELLOW;
				break;
			case 2:
				messageAlertLevel = AlertLevel.RED;
				break;
			default:
				messageAlertLevel = AlertLevel.GREEN;
				break;
		}

		// changes? otherwise, nothing to see here, move along
		if (missedCallLevel != missedLevel || messageLevel != messageAlertLevel) {
			// apply, then reset, handles changes from or to GREEN
			missedCallLevel = missedLevel;
			messageLevel = messageAlertLevel;

			// A level change drops all pending calls and messages, since they were counted under
			// the old levels.
			reset();
		}

		includeFilter = prefs.getString("prefSkypeCallIncludeFilter", "").toLowerCase();
		excludeFilter = prefs.getString("prefSkypeCallExcludeFilter", "").toLowerCase();

		showCallerNames = prefs.getBoolean("prefSkypeCallNames", true);
		showMessageNames = prefs.getBoolean("prefSkypeMessageNames", true);

		// when set, dismiss currently handled and future notifications
		dismissNotifications = prefs.getBoolean("prefSkypeDismissNotifications", false);

		// The custom reason is used only when this flag is false; an empty text counts as no
		// custom reason.
		if (prefs.getBoolean("prefEnableCustomReasonSkype", true) == false) {
			// might be empty
			customReason = prefs.getString("prefCustomReasonSkypeText", null);
			if (customReason != null && customReason.length() == 0) {
				customReason = null;
			}
		} else {
			customReason = null;
		}

		// stop or start when change happened
		if (missedCallLevel == AlertLevel.GREEN &&
				messageLevel == AlertLevel.GREEN) {
			stop();
		} else {
			start();
		}
	}

}
