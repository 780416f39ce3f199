package com.veldevik.redalertwallpaper;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.Telephony;
import android.util.Log;

import app.alert.AlertLevel;
import app.alert.AlertProviderListener;
import app.alert.AlertSource;
import app.alert.PermissionHelper;
import app.alert.AlertProvider;
import app.contactfilter.ContactFilterStorage;
import app.contactfilter.ContactInfo;

import java.util.HashMap;
import java.util.Vector;

/**
 * Watches the SMS inbox and turns its new unread messages into an alert level, either by count
 * thresholds or, when both are zero, by the per-contact filter level (the SMS filters).
 */
public class MessageManager implements SharedPreferences.OnSharedPreferenceChangeListener, AlertProvider {
	private ContentResolver contentResolver;
	private Context context;
	private String senderName;
	private Uri senderPhotoUri;
	private long senderDate;
	private final Runnable updateRunnable=new MessageRefreshTask(this);
	private Vector<AlertProviderListener> listeners=new Vector<AlertProviderListener>();
	private int yellowThreshold=0;
	private int redThreshold=0;
	private long lastSeenMessageDate=0;
	private boolean alertOnMessage;
	private AlertLevel alertState=AlertLevel.GREEN;
	private MessageContentObserver messageObserver;
	private SharedPreferences prefs;
	private Handler handler=new Handler();
	private int messageCount=0;
	private boolean showSenderName;
	private String customReason=null;
	private boolean showSenderPhoto=true;

	private HashMap<String, ContactInfo> senderCache=new HashMap<String, ContactInfo>();

	MessageManager(Context applicationContext) {
		context=applicationContext;
		prefs=applicationContext.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
	}
	static void refreshState(MessageManager manager) {
		manager.updateAlertState();
	}
	static Handler getHandler(MessageManager manager) {
		return manager.handler;
	}
	static Runnable getUpdateRunnable(MessageManager manager) {
		return manager.updateRunnable;
	}
	/**
	 * Recomputes the level from the inbox; listeners get onAlertLevelChanged when the level moves,
	 * otherwise onAlertUpdated only if photo, date or count changed.
	 */
	private void updateAlertState() {
		AlertState info=queryUnreadMessages();
		AlertLevel newLevel=AlertLevel.GREEN;
		boolean countChanged;
		if (redThreshold>0 || yellowThreshold>0) {
			countChanged = messageCount!=info.messageCount;
			messageCount=info.messageCount;
			Log.d("RedAlertWallpaper:MessageManager", "Unread messages (all): "+messageCount);
			if (redThreshold>0 && messageCount>=redThreshold) newLevel=AlertLevel.RED;
			else if (yellowThreshold>0 && messageCount>=yellowThreshold) newLevel=AlertLevel.YELLOW;
		} else {
			countChanged = messageCount!=info.filteredCount;
			messageCount=info.filteredCount;
			Log.d("RedAlertWallpaper:MessageManager", "Unread messages (filtered): "+messageCount);
		}
		senderName=info.sender;
		if (newLevel.getValue()<info.level.getValue()) {
			newLevel=info.level;
		}
		Uri newPhotoUri=null;
		long newPhotoUriDate=0;
		if (newLevel!=AlertLevel.GREEN && showSenderPhoto) {
			newPhotoUri=info.photoUri;
			newPhotoUriDate=info.timestamp;
		}
		boolean photoChanged, dateChanged;
		if (newPhotoUri!=null && senderPhotoUri!=null) {
			photoChanged=!newPhotoUri.equals(senderPhotoUri);
		} else {
			photoChanged=newPhotoUri!=senderPhotoUri;
		}
		senderPhotoUri=newPhotoUri;
		dateChanged=newPhotoUriDate!=senderDate;
		senderDate=newPhotoUriDate;
		if (alertState!=newLevel) {
			boolean falling = newLevel.getValue()<alertState.getValue();
			alertState=newLevel;
			for (AlertProviderListener listener : listeners) {
				listener.onAlertLevelChanged(alertState, falling, this);
			}
		} else {
			if (photoChanged || dateChanged || countChanged) {
				for (AlertProviderListener listener : listeners) {
					listener.onAlertUpdated(senderPhotoUri, AlertSource.SMS, this, senderDate, messageCount);
				}
			}
		}
		if (alertState==AlertLevel.GREEN) {
			clearState();
		}
	}
	private void clearState() {
		senderCache.clear();
		senderName=null;
		senderPhotoUri=null;
		senderDate=0;
	}
	/**
	 * Reads unread inbox messages newer than the cutoff, oldest first, so on equal filter levels
	 * the latest message wins the name, photo and timestamp.
	 */
	private AlertState queryUnreadMessages() {
		Cursor cur = null;
		int maxlevel=0;
		if (ContactFilterStorage.waitForInstance().takeDirtyFlag(1)) {
			Log.d("RedAlertWallpaper:MessageManager", "Change in database noticed, clearing cache (sms)");
			senderCache.clear();
		}
		AlertState outdata=new AlertState();
		try {
			cur = contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, new String[] { Telephony.Sms.DATE, Telephony.Sms.ADDRESS },
					Telephony.Sms.READ+"=0 and "+Telephony.Sms.DATE+" > ?", new String[] { String.valueOf(lastSeenMessageDate) }, Telephony.Sms.DATE+" ASC");
			if (cur!=null) {
				outdata.messageCount=cur.getCount();
				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					String senderNumber = cur.getString(cur.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
					if (senderNumber==null || senderNumber.length()==0) continue;
					ContactInfo contact=senderCache.get(senderNumber);
					if (contact==null) {
						contact = ContactFilterStorage.waitForInstance().lookupContactByNumber(senderNumber, 1);
						senderCache.put(senderNumber, contact);
					}
					if (contact.filter>0) {outdata.filteredCount++;}
					if (contact.filter<maxlevel) {continue;}
					maxlevel=contact.filter;
					// Only messages from a known contact name the sender.
					if (contact.name!=null && contact.name.length()>0) {
						outdata.sender=contact.name;
						outdata.photoUri=contact.photoUri;
						outdata.timestamp=cur.getLong(cur.getColumnIndexOrThrow(Telephony.Sms.DATE));
					}
				}
			}
		} catch (SecurityException e) {
			Log.e("RedAlertWallpaper:MessageManager", "Unexpected Permission denial while getting SMS - "+e.getMessage());
		} catch (Exception e) {
			Log.e("RedAlertWallpaper:MessageManager", "Error getting SMS: "+e.getMessage());
		} finally {
			if (cur!=null) cur.close();
		}
		switch (maxlevel) {
		case 1:
			outdata.level=AlertLevel.YELLOW;
			break;
		case 2:
			outdata.level=AlertLevel.RED;
			break;
		default:
			outdata.level=AlertLevel.GREEN;
			break;
		}
		return outdata;
	}
	/**
	 * Stores the newest inbox date as the cutoff; an empty inbox resets it to 0, a failed query
	 * keeps the old value.
	 */
	private void loadLastSeenMessageDate() {
		if (contentResolver==null) {
			return;
		}
		Cursor cur = null;
		try {
			cur = contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, new String[] { Telephony.Sms.DATE }, null, null, Telephony.Sms.DATE+" DESC");
			if (cur!=null) {
				lastSeenMessageDate = cur.moveToFirst() ? cur.getLong(0) : 0;
			}
		} catch (Exception e) {
			Log.e("RedAlertWallpaper:MessageManager", "Error getting newest SMS date: "+e.getMessage());
		} finally {
			if (cur!=null) cur.close();
		}
		Log.d("RedAlertWallpaper:MessageManager", "Oldest SMS date: "+lastSeenMessageDate);
	}
	public static String[] getPermissions() {
		return new String[] { Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS };
	}
	private void stopMonitoring() {
		if (contentResolver!=null) {
			Log.d("RedAlertWallpaper:MessageManager", "Stopping");
			contentResolver.unregisterContentObserver(messageObserver);
			contentResolver=null;
		}
		clearState();
		handler.removeCallbacks(updateRunnable);
	}
	private void startMonitoring() {
		if (!alertOnMessage || contentResolver!=null) return;
		// Missing permissions switch the feature off in settings.
		if (!PermissionHelper.hasPermissions(getPermissions(), context)) {
			Log.w("RedAlertWallpaper:MessageManager", "Missing system permission to start up, disabling self in settings and abort");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("prefAlertOnMessage", false);
			editor.commit();
			alertOnMessage=false;
			return;
		}
		ContactFilterStorage.initialize(context);
		Log.d("RedAlertWallpaper:MessageManager", "Permissions checked, Starting up");
		try {
			contentResolver = context.getContentResolver();
			contentResolver.registerContentObserver(Telephony.Sms.CONTENT_URI, true, messageObserver);
			loadLastSeenMessageDate();
		} catch (Exception e) {
			Log.e("RedAlertWallpaper:MessageManager", "Error setting SMS Observer: "+e.getMessage());
		}
		handler.post(updateRunnable);
	}
	/**
	 * A message read elsewhere may not notify the observer, so the inbox is read again whenever
	 * the wallpaper comes into view.
	 */
	public void onWallpaperVisible() {
		if (contentResolver!=null) {
			handler.removeCallbacks(updateRunnable);
			handler.post(updateRunnable);
		}
	}
	@Override
	public String describe(boolean withName) {
		String retval=null;
		if (alertState!=AlertLevel.GREEN) {
			if (withName && showSenderName && senderName!=null && senderName.length()>0) {
				retval=senderName;
			} else {
				retval=customReason;
				if (retval==null) {
					if (messageCount==1) {
						retval="Unread Message";
					} else {
						retval=String.valueOf(messageCount)+" Unread Messages";
					}
				}
			}
		}
		return retval;
	}
	@Override
	public void reset() {
		alertState=AlertLevel.GREEN;
		clearState();
		// Moves the cutoff to the newest message, so messages seen so far no longer raise an
		// alert.
		loadLastSeenMessageDate();
	}
	@Override
	public ImageEntry getSettings() {
		if (showSenderPhoto && senderPhotoUri!=null && alertState!=AlertLevel.GREEN) {
			ImageEntry entry=new ImageEntry();
			entry.timestamp=senderDate;
			entry.uri=senderPhotoUri;
			entry.count=messageCount;
			entry.source=AlertSource.SMS;
			return entry;
		} else {
			return null;
		}
	}
	public AlertLevel getAlertLevel() {
		return alertState;
	}
	public void addListener(AlertProviderListener listener) {
		if (listeners.contains(listener)) {
			Log.e("RedAlertWallpaper:MessageManager", "Trying to double add listener");
		}
		listeners.add(listener);
		if (listeners.size()==1) {
			Log.d("RedAlertWallpaper:MessageManager", "Preparing to start");
			messageObserver = new MessageContentObserver(this, handler);
			prefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(prefs, null);
		}
	}
	public void removeListener(AlertProviderListener listener) {
		if (!listeners.remove(listener)) {
			Log.e("RedAlertWallpaper:MessageManager", "Listener to remove not found");
		}
		if (listeners.isEmpty()) {
			Log.d("RedAlertWallpaper:MessageManager", "Shutting down");
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			stopMonitoring();
			messageObserver=null;
		}
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		yellowThreshold=prefs.getInt("prefAlarmYellowMessage", 0);
		redThreshold=prefs.getInt("prefAlarmRedMessage", 0);
		alertOnMessage=prefs.getBoolean("prefAlertOnMessage", false);
		showSenderName=prefs.getBoolean("prefMessagesShowName", false);
		showSenderPhoto=prefs.getBoolean("prefMessagesShowPhoto", true);
		if (redThreshold<=yellowThreshold && redThreshold!=0) {
			yellowThreshold=0;
		}
		customReason=null;
		if (!prefs.getBoolean("prefEnableCustomReasonMessage", true)) {
			customReason=prefs.getString("prefCustomReasonMessageText", null);
			if (customReason!=null && customReason.length()==0) customReason=null;
		}
		if (alertOnMessage) {
			startMonitoring();
		} else {
			stopMonitoring();
		}
	}
}
