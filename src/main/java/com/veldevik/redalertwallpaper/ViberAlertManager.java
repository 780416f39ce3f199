/*
 * Turns Viber notifications delivered by a NotificationConnector into a GREEN, YELLOW or RED alert
 * level, plus optional photo details, for AlertProviderListeners. Adding the first listener
 * registers for preference changes and applies them. When Viber alerts are enabled and contacts
 * permission is held, the manager registers with the host to receive posted and removed
 * notifications. Message and missed-call notifications raise counters and look senders up by name
 * in ContactFilterStorage for a priority and photo. updateAlertState merges both into one level
 * and tells listeners immediately when the level rises, but defers drops to a non-green level
 * through AlertNotifyTask. Removing notifications clears message or call state, either directly or
 * after a delay.
 */
package com.veldevik.redalertwallpaper;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import app.alert.AlertLevel;
import app.alert.AlertProviderListener;
import app.alert.AlertSource;
import app.alert.PermissionHelper;
import app.alert.PostedNotificationListener;
import app.alert.AlertProvider;
import app.contactfilter.ContactFilterStorage;
import app.contactfilter.ContactInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class ViberAlertManager implements SharedPreferences.OnSharedPreferenceChangeListener, PostedNotificationListener, AlertProvider {

	private Context context;

	// ### PREFERENCES LITERALS (In addition to storage keys)
	private SharedPreferences prefs;
	private boolean viberEnabled;
	private boolean useSmsContacts;
	private boolean showNameInMessages;
	private boolean showPhotoMsg;
	private boolean useCallContacts;
	private boolean showNameInCalls;
	private boolean showPhotoCall;
	private boolean dismissNotifications;
	private int yellowMsgThreshold;
	private int redMsgThreshold;
	private int yellowCallThreshold;
	private int redCallThreshold;

	//## TOP LEVEL ALERT INFORMATION AND LISTENERING
	private boolean msgIsSource;
	/**
	 * alertUri, alertTime, alertCount and alertType hold the image details last computed.
	 * updateAlertState compares new values against them to detect a change, and getSettings
	 * returns them.
	 */
	private Uri alertUri;
	private long alertTime;
	private int alertCount;
	private AlertSource alertType;

	// ### VIBER MESSAGE INFORMATION
	private PostedNotification activeNotification;
	private Uri messageUri;
	private long messageTime;
	private int messageCount;
	/**
	 * Holds the filter value from the contact lookup. A value of 2 forces RED, and 1 lifts the
	 * level to at least YELLOW.
	 */
	private int messageSenderPriority;
	private String messageSender;
	/**
	 * Maps notification id to each aggregated "smart" message notification still shown. While it
	 * is non-empty, removing a single message notification does not clear message state.
	 */
	private HashMap messageNotifications;

	// ### VIBER CALL INFORMATION
	private Uri callUri;
	private long callTime;
	private int callCount;
	private int callSenderPriority;
	private String callSender;
	/**
	 * Maps notification id to each missed-call notification. When the last one is removed, call
	 * state is cleared.
	 */
	private HashMap callNotifications;

	// ## BACKGROUND TASKS & ALERT LEVEL STATE CHANGE
	private Vector listeners;
	/**
	 * Posted 800 ms after a message notification is removed when no smart notifications remain. A
	 * new message arriving within that time cancels it.
	 */
	private final Runnable clearMessagesTask;
	/**
	 * Posted with a 1200 ms delay when the level drops but stays above GREEN. It reads the
	 * listeners and level through the static accessors below.
	 */
	private final Runnable updateAlertTask;
	private AlertLevel level;
	private boolean running;
	private String customReasonText;
	private Handler handler;
	private NotificationConnector host;

	/**
	 * The Handler binds to the calling thread's Looper. Nothing is registered until the first
	 * addListener call.
	 */
	ViberAlertManager(Context context, NotificationConnector connector) {
		clearMessagesTask = new NotificationDismissTask(this);
		updateAlertTask = new AlertNotifyTask(this);
		messageCount = 0;
		callCount = 0;
		messageNotifications = new HashMap();
		messageSenderPriority = 0;
		messageSender = null;
		callNotifications = new HashMap();
		callSenderPriority = 0;
		callSender = null;
		listeners = new Vector();
		level = AlertLevel.GREEN;
		running = false;
		customReasonText = null;
		this.context = context;
		prefs = context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
		host = connector;
		handler = new Handler();
	}

	// Accessors for the background tasks
	static Vector<AlertProviderListener> listenersOf(ViberAlertManager manager) {
		return manager.listeners;
	}

	static AlertLevel levelOf(ViberAlertManager manager) {
		return manager.level;
	}

	static void refreshAlertState(ViberAlertManager manager, boolean clearMessages, boolean clearCalls) {
		manager.updateAlertState(clearMessages, clearCalls);
	}

	/**
	 * clearMessages clears all message state and clearCalls clears all call state; when both are
	 * true only the message state is cleared. The level is then recomputed from whatever counts
	 * and priorities remain.
	 */
	private void updateAlertState(boolean clearMessages, boolean clearCalls) {
		// These defaults remain when photos are disabled for the winning source, so the alert then
		// carries no image, time or count.
		Uri newUri = null;
		long newTime = 0;
		int newCount = 0;
		AlertSource newSource = null;

		if (clearMessages) {
			messageCount = 0;
			messageUri = null;
			messageTime = 0;
			messageSenderPriority = 0;
			messageSender = null;
			activeNotification = null;
			messageNotifications.clear();
		} else if (clearCalls) {
			callCount = 0;
			callUri = null;
			callTime = 0;
			callSenderPriority = 0;
			callSender = null;
			callNotifications.clear();
		}

		AlertLevel newMsgLevel = AlertLevel.GREEN;
		// A threshold of 0 disables that step. For example, with yellow 2 and red 5, three
		// messages give YELLOW and five give RED.
		if (redMsgThreshold > 0 && messageCount >= redMsgThreshold) {
			newMsgLevel = AlertLevel.RED;
		} else if (yellowMsgThreshold > 0 && messageCount >= yellowMsgThreshold) {
			newMsgLevel = AlertLevel.YELLOW;
		}

		// Sender priority can only raise the count-based level. Priority 2 gives RED even with
		// zero counted messages, and priority 1 lifts GREEN to YELLOW but leaves RED unchanged.
		if (messageSenderPriority == 2) {
			newMsgLevel = AlertLevel.RED;
		} else if (messageSenderPriority == 1 && newMsgLevel != AlertLevel.RED) {
			newMsgLevel = AlertLevel.YELLOW;
		}

		AlertLevel newCallLevel = AlertLevel.GREEN;
		if (redCallThreshold > 0 && callCount >= redCallThreshold) {
			newCallLevel = AlertLevel.RED;
		} else if (yellowCallThreshold > 0 && callCount >= yellowCallThreshold) {
			newCallLevel = AlertLevel.YELLOW;
		}

		if (callSenderPriority == 2) {
			newCallLevel = AlertLevel.RED;
		} else if (callSenderPriority == 1 && newCallLevel != AlertLevel.RED) {
			newCallLevel = AlertLevel.YELLOW;
		}

		// Messages become the source only when their level is strictly higher, so a tie, such as
		// YELLOW against YELLOW, is attributed to calls.
		msgIsSource = newMsgLevel.getValue() > newCallLevel.getValue();
		AlertLevel newLevel = msgIsSource ? newMsgLevel : newCallLevel;
		if (msgIsSource) {
			if (showPhotoMsg) {
				newUri = messageUri;
				newTime = messageTime;
				newCount = messageCount;
				newSource = AlertSource.VIBERMSG;
			} else {
				newSource = AlertSource.VIBERMSG;
			}
		} else if (showPhotoCall) {
			newUri = callUri;
			newTime = callTime;
			newCount = callCount;
			newSource = AlertSource.VIBERCALL;
		} else {
			newSource = AlertSource.VIBERCALL;
		}

		// This only counts as an image change when an old or new URI exists. Going from no URI to
		// no URI never fires onAlertUpdated.
		boolean uriChanged = (newUri != null || alertUri != null) 
				&& (newTime != alertTime || newCount != alertCount || newSource != alertType || RedAlertUtils.isUriChanged(alertUri, newUri));
		// These values become the baseline for the next comparison, even when no listener is
		// notified.
		alertUri = newUri;
		alertTime = newTime;
		alertCount = newCount;
		alertType = newSource;

		Log.d("RedAlertWallpaper:ViberAlertManager", "New Alert: " + newLevel + " Current Alert: " + level + " Messages: " + messageCount + " Calls: " + callCount + " MsgIsSource: " + msgIsSource);
		// The level field is updated at once in every branch, so getAlertLevel returns the new
		// level even while notification of a drop is still delayed. Any pending delayed update is
		// cancelled whenever the level changes.
		if (level.getValue() > newLevel.getValue()) {
			handler.removeCallbacks(updateAlertTask);
			level = newLevel;
			// A drop to GREEN is reported immediately with true as the second argument. A drop to
			// YELLOW is left to updateAlertTask.
			if (newLevel != AlertLevel.GREEN) {
				handler.postDelayed(updateAlertTask, 1200);
				Log.d("RedAlertWallpaper:ViberAlertManager", "Delayed update");
			} else {
				for (Iterator icurr = listeners.iterator(); icurr.hasNext();) {
					AlertProviderListener icallback = (AlertProviderListener) icurr.next();
					icallback.onAlertLevelChanged(level, true, this);
				}
			}
		} else if (level.getValue() < newLevel.getValue()) {
			handler.removeCallbacks(updateAlertTask);
			level = newLevel;
			for (Iterator icurr = listeners.iterator(); icurr.hasNext();) {
				AlertProviderListener icallback = (AlertProviderListener) icurr.next();
				icallback.onAlertLevelChanged(level, false, this);
			}
		} else if (uriChanged) {
			for (Iterator icurr = listeners.iterator(); icurr.hasNext();) {
				AlertProviderListener icallback = (AlertProviderListener) icurr.next();
				icallback.onAlertUpdated(alertUri, alertType, this, alertTime, alertCount);
			}
		}
	}

	private void stop() {
		// Detaching from the host stops further notification callbacks. reset then drops all
		// counts and may cancel the Viber notifications still shown.
		if (running) {
			Log.d("RedAlertWallpaper:ViberAlertManager", "Stopping");
			host.removeListener(this);
			reset();
			running = false;
		}
	}

	/**
	 * Start up Viber Alerts
	 */
	private void start() {
		// Without a host this does nothing.
		if (!running && hasConnector()) {
			if (!PermissionHelper.hasPermissions(getRequiredPermissions(), context)) {
				Log.w("RedAlertWallpaper:ViberAlertManager", "Missing system permission to start up, disabling self in settings and abort");
				// Committing the disabled flag reaches the registered preference listener, whose
				// stop call does nothing here because running is still false.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("prefViberEnable", false);
				editor.commit();
				viberEnabled = false;
			} else {
				// Initialised before the host starts delivering notifications, because
				// onNotificationPosted looks up senders through ContactFilterStorage.
				ContactFilterStorage.initialize(context);
				host.addListener(this);
				running = true;
				Log.d("RedAlertWallpaper:ViberAlertManager", "Started up");
			}
		}
	}

	public AlertLevel getAlertLevel() {
		return level;
	}

	@Override
	public String describe(boolean shortHint) {
		// Returns null while the level is GREEN. The sender name is used only for a short hint,
		// and only when a name is known and the matching show-name preference is on. Otherwise the
		// custom reason text is used, or a count-based default such as "3 Viber Messages".
		String description = null;
		if (level != AlertLevel.GREEN) {
			String senderName = msgIsSource ? messageSender : callSender;
			if (!shortHint || senderName == null || senderName.length() <= 0 ||
					(msgIsSource && !showNameInMessages) || (!msgIsSource && !showNameInCalls)) {
				description = customReasonText;
				if (description == null) {
					if (msgIsSource) {
						description = messageCount == 1 ? "New Viber Message" : (messageCount + " Viber Messages");
					} else {
						description = callCount == 1 ? "Missed Viber Call" : (callCount + " Missed Viber Calls");
					}
				}
			} else {
				description = senderName;
			}
		}
		return description;
	}

	@Override
	public ImageEntry getSettings() {
		// Returns an entry only when there is an image to show and the alert is active. Otherwise
		// it returns null.
		if (alertUri != null && level != AlertLevel.GREEN) {
			ImageEntry restoredImage = new ImageEntry();
			restoredImage.timestamp = alertTime;
			restoredImage.uri = alertUri;
			restoredImage.count = alertCount;
			restoredImage.source = alertType;
			return restoredImage;
		}
		return null;
	}

	public boolean hasConnector() {
		return host != null;
	}

	public void addListener(AlertProviderListener listener) {
		if (!hasConnector()) return;
		// A duplicate is still added, so that listener receives each callback twice and must be
		// removed twice.
		if (listeners.contains(listener)) {
			Log.e("RedAlertWallpaper:ViberAlertManager", "Trying to double add listener");
		}
		listeners.add(listener);
		// Registration and the first application of preferences happen only when the first
		// listener arrives, and that may start listening to notifications.
		if (listeners.size() == 1) {
			Log.d("RedAlertWallpaper:ViberAlertManager", "Preparing to start");
			prefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(prefs, null);
		}
	}

	public void removeListener(AlertProviderListener listener) {
		if (!hasConnector()) return;
		if (!listeners.remove(listener)) {
			Log.e("RedAlertWallpaper:ViberAlertManager", "Listener to remove not found");
		}
		// When the last listener leaves, preference tracking ends and notification handling stops.
		if (listeners.isEmpty()) {
			Log.d("RedAlertWallpaper:ViberAlertManager", "Shutting down");
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			stop();
		}
	}

	public static String[] getRequiredPermissions() {
		return new String[]{Manifest.permission.READ_CONTACTS};
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// The key is ignored. Every change reloads all values, reads through the field rather than
		// the parameter, and then calls start or stop, both of which check running.
		viberEnabled = this.prefs.getBoolean("prefViberEnable", false);
		useSmsContacts = this.prefs.getBoolean("prefViberUseSMSContacts", true);
		showNameInMessages = this.prefs.getBoolean("prefViberShowNameMsg", true);
		showPhotoMsg = this.prefs.getBoolean("prefViberShowPhotoMsg", true);
		useCallContacts = this.prefs.getBoolean("prefViberUseCallContacts", true);
		showNameInCalls = this.prefs.getBoolean("prefViberShowNameCall", true);
		showPhotoCall = this.prefs.getBoolean("prefViberShowPhotoCall", true);
		dismissNotifications = this.prefs.getBoolean("prefViberDismissNotifications", false);
		yellowMsgThreshold = this.prefs.getInt("prefAlarmYellowViberMsg", 0);
		redMsgThreshold = this.prefs.getInt("prefAlarmRedViberMsg", 0);
		// A red threshold at or below the yellow one disables yellow. For example, yellow 5 and
		// red 3 become yellow 0, so three messages jump straight to RED.
		if (redMsgThreshold <= yellowMsgThreshold && redMsgThreshold != 0) {
			yellowMsgThreshold = 0;
		}

		yellowCallThreshold = this.prefs.getInt("prefAlarmYellowViberCall", 0);
		redCallThreshold = this.prefs.getInt("prefAlarmRedViberCall", 0);
		if (redCallThreshold <= yellowCallThreshold && redCallThreshold != 0) {
			yellowCallThreshold = 0;
		}

		// The custom reason text is used only when this preference is false. An empty stored
		// string counts as no text.
		boolean defaultText = this.prefs.getBoolean("prefEnableCustomReasonViber", true);
		if (!defaultText) {
			customReasonText = this.prefs.getString("prefCustomReasonViberText", null);
			if (customReasonText != null && customReasonText.length() == 0) {
				customReasonText = null;
			}
		} else {
			customReasonText = null;
		}

		if (viberEnabled) {
			start();
		} else {
			stop();
		}
	}

	@Override
	public boolean onNotificationPosted(PostedNotification info) {
		boolean consumed = false;
		// Any Viber notification, including ones with uninteresting tags, is reported back as
		// consumed.
		if (info.packageName.equalsIgnoreCase("com.viber.voip")) {
			String tickerText = info.extras.getString("Notification_TickerText");
			if (info.tag != null && info.tag.equalsIgnoreCase("message") && tickerText != null) {
				// With thresholds configured, every message notification counts. Without them,
				// only matched contacts with a filter above 0 and repeat messages from the shown
				// sender are counted below.
				if (redMsgThreshold > 0 || yellowMsgThreshold > 0) {
					messageCount++;
				}
				activeNotification = info;
				handler.removeCallbacks(clearMessagesTask);
				// The ticker is expected as "Name: text". Requiring the colon at an index above 0
				// rejects an empty name.
				if (tickerText.indexOf(':') > 0) {
					String possibleName = tickerText.substring(0, tickerText.indexOf(':')).trim();
					// Names that look like phone numbers are treated as unknown senders and change
					// neither the sender nor the photo.
					if (!PhoneNumberUtils.isGlobalPhoneNumber(possibleName)) {
						if (messageSender == null || !messageSender.equals(possibleName)) {
							ContactInfo lookupResult = ContactFilterStorage.waitForInstance().lookupContactByName(possibleName, useSmsContacts ? 1 : 3);
							// Using >= means a newer sender with equal priority replaces the
							// sender and photo already shown.
							if (lookupResult.filter >= messageSenderPriority) {
								messageSenderPriority = lookupResult.filter;
								messageTime = info.postTime;
								messageSender = possibleName;
								messageUri = lookupResult.photoUri;
							}
							if (lookupResult.filter > 0 && redMsgThreshold == 0 && yellowMsgThreshold == 0) {
								messageCount++;
							}
						} else {
							if (redMsgThreshold == 0 && yellowMsgThreshold == 0) {
								messageCount++;
							}
							messageTime = info.postTime;
							Log.d("RedAlertWallpaper:ViberAlertManager", "New Message from already shown contact - " + possibleName);
						}
					} else {
						Log.d("RedAlertWallpaper:ViberAlertManager", "New Message, sender is not a contact - " + possibleName);
					}
				} else {
					Log.w("RedAlertWallpaper:ViberAlertManager", "New Message, ticker text unexpected: " + tickerText);
				}
				updateAlertState(false, false);
			} else if (info.tag != null && info.tag.equalsIgnoreCase("smart") && tickerText != null) {
				// Smart notifications are stored for removal tracking, and they cancel a pending
				// message clear.
				messageNotifications.put(info.id, info);
				handler.removeCallbacks(clearMessagesTask);
				Log.d("RedAlertWallpaper:ViberAlertManager", "Aggregated Message Notification, not counting messages from those");
			} else if (info.tag != null && info.tag.equalsIgnoreCase("missed_call") && tickerText != null) {
				if (redCallThreshold > 0 || yellowCallThreshold > 0) {
					callCount++;
				}
				// Every missed-call notification is stored by id, whether or not it is counted.
				callNotifications.put(info.id, info);

				// For missed calls the sender name is the first line of the ticker text.
				if (tickerText.indexOf('\n') > 0) {
					String possibleName = tickerText.substring(0, tickerText.indexOf('\n')).trim();
					if (!PhoneNumberUtils.isGlobalPhoneNumber(possibleName)) {
						if (callSender == null || !callSender.equals(possibleName)) {
							ContactInfo lookupResult = ContactFilterStorage.waitForInstance().lookupContactByName(possibleName, useCallContacts ? 0 : 4);
							if (lookupResult.filter >= callSenderPriority) {
								callSenderPriority = lookupResult.filter;
								callTime = info.postTime;
								callSender = possibleName;
								callUri = lookupResult.photoUri;
							}

							if (lookupResult.filter > 0 && redCallThreshold == 0 && yellowCallThreshold == 0) {
								callCount++;
							}
						} else {
							if (redCallThreshold == 0 && yellowCallThreshold == 0) {
								callCount++;
							}
							callTime = info.postTime;
							Log.d("RedAlertWallpaper:ViberAlertManager", "Missed Call from already shown contact - " + possibleName);
						}
					} else {
						Log.d("RedAlertWallpaper:ViberAlertManager", "Missed Call, sender is not a contact - " + possibleName);
					}
				} else {
					Log.w("RedAlertWallpaper:ViberAlertManager", "Missed Call, ticker text unexpected: " + tickerText);
				}
				updateAlertState(false, false);
			} else {
				Log.d("RedAlertWallpaper:ViberAlertManager", "Uninteresting New Notification - TAG: " + info.tag);
			}
			consumed = true;
		}
		return consumed;
	}

	@Override
	public boolean onNotificationRemoved(PostedNotification info) {
		boolean consumed = false;
		if (info.packageName.equalsIgnoreCase("com.viber.voip")) {
			if (info.tag != null && info.tag.equalsIgnoreCase("message")) {
				// A removed message notification clears state after a delay, and only when no
				// smart notifications remain.
				activeNotification = null;
				if (messageNotifications.isEmpty()) {
					handler.removeCallbacks(clearMessagesTask);
					handler.postDelayed(clearMessagesTask, 800);
					Log.d("RedAlertWallpaper:ViberAlertManager", "Removed Msg Notifcation, delaying");
				} else {
					Log.d("RedAlertWallpaper:ViberAlertManager", "Removed Msg Notifcation, still have others");
				}
			} else if (info.tag != null && info.tag.equalsIgnoreCase("smart")) {
				// When the last smart notification goes, message state is cleared at once, without
				// the 800 ms delay.
				boolean success = messageNotifications.remove(info.id) != null;
				Log.d("RedAlertWallpaper:ViberAlertManager", "Removed SmartMsg Notifcation. Found: " + success + " Left: " + messageNotifications.size());
				if (messageNotifications.isEmpty()) {
					updateAlertState(true, false);
				}
			} else if (info.tag != null && info.tag.equalsIgnoreCase("missed_call")) {
				boolean success = callNotifications.remove(info.id) != null;
				Log.d("RedAlertWallpaper:ViberAlertManager", "Removed Call Notification. Found: " + success + " Left: " + callNotifications.size());
				// Removing the last missed-call notification clears only call state.
				if (callNotifications.isEmpty()) {
					updateAlertState(false, true);
				}
			} else {
				Log.d("RedAlertWallpaper:ViberAlertManager", "Uninteresting Removed Notification - TAG: " + info.tag);
			}
			consumed = true;
		}
		return consumed;
	}

	@Override
	public void reset() {
		// The level is set to GREEN without notifying listeners.
		level = AlertLevel.GREEN;
		// Notifications are cancelled through the host only when dismissal is enabled, and this
		// happens before the maps are cleared below.
		if (dismissNotifications && hasConnector()) {
			Log.d("RedAlertWallpaper:ViberAlertManager", "Cancelling Notifications");
			if (activeNotification != null) {
				host.cancelNotification(activeNotification);
			}

			for (Iterator icurrent = messageNotifications.values().iterator(); icurrent.hasNext();) {
				PostedNotification next = (PostedNotification) icurrent.next();
				host.cancelNotification(next);
			}

			for (Iterator icurrent = callNotifications.values().iterator(); icurrent.hasNext();) {
				PostedNotification next = (PostedNotification) icurrent.next();
				host.cancelNotification(next);
			}
		}
		messageCount = 0;
		callCount = 0;
		messageUri = null;
		messageTime = 0;
		messageSenderPriority = 0;
		messageSender = null;
		activeNotification = null;
		messageNotifications.clear();
		callUri = null;
		callTime = 0;
		callSenderPriority = 0;
		callSender = null;
		callNotifications.clear();
		alertUri = null;
		alertTime = 0;
		alertCount = 0;
		// Removing both tasks keeps a delayed level notification or message clear from firing
		// after the reset.
		handler.removeCallbacks(updateAlertTask);
		handler.removeCallbacks(clearMessagesTask);
	}
}
