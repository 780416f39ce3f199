/*
 * Turns the device call log into an alert level for listeners. Adding the first listener loads
 * settings from the "redalertsettings" preferences, and when call alerts are enabled monitoring
 * starts: a content observer is registered on the call log, the newest call date is stored as a
 * cutoff, and a refresh task is posted to the handler. Each refresh counts new missed calls after
 * that cutoff and looks each number up in ContactFilterStorage through a per-number cache. It then
 * combines count thresholds with contact filter levels into GREEN, YELLOW or RED. Removing the
 * last listener stops monitoring and drops the observer.
 */
package com.veldevik.redalertwallpaper;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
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

public class CallManager implements SharedPreferences.OnSharedPreferenceChangeListener, AlertProvider{
	/**
	 * Non-null only while monitoring is active; startMonitoring and stopMonitoring use it as the
	 * running flag.
	 */
	private ContentResolver contentResolver;
	private Context context;
	private String callerName;
	private Uri callerPhotoUri;
	private long callerDate;
	private final Runnable startRunnable=new CallStateRefreshTask(this);
	private Vector<AlertProviderListener> listeners=new Vector<AlertProviderListener>();
	private int yellowThreshold=0;
	private int redThreshold=0;
	/**
	 * Call-log date cutoff: only missed calls strictly newer than this are counted. It is moved to
	 * the newest logged call on start and on reset.
	 */
	private long lastSeenCallDate=0;
	private boolean alertOnCall;
	private AlertLevel alertState=AlertLevel.GREEN;
	private CallObserver callLogObserver;
	private SharedPreferences prefs;
	private Handler handler=new Handler();
	/**
	 * Holds the total missed count when a threshold is set, otherwise only the calls from contacts
	 * with a filter level above 0.
	 */
	private int missedCallCount=0;
	private boolean showCallerName;
	private String customReason=null;
	private boolean showCallerPhoto=true;

	//Speed up lookup by using the map and doing repeat lookups less frequently
	private HashMap<String, ContactInfo> callerCache=new HashMap<String, ContactInfo>();
	CallManager(Context applicationContext) {
		context=applicationContext;
		prefs=applicationContext.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
	}
	/**
	 * Static entry that runs one full recompute-and-notify pass.
	 */
	static void refreshState(CallManager manager) {
		manager.updateAlertState();
	}
	/**
	 * Recomputes the level from the call log; listeners get onAlertLevelChanged when the level
	 * moves, otherwise onAlertUpdated only if photo, date or count changed.
	 */
	private void updateAlertState() {
		AlertStatus info=queryMissedCalls();
		AlertLevel newLevel=AlertLevel.GREEN;
		boolean missedCallChanged = false;
		// With either count threshold set, the level comes from the total count; for example
		// yellow 2, red 4 and 3 missed calls give YELLOW. Without thresholds, the stored count is
		// the filtered one and the level comes only from contact filters.
		if (redThreshold>0 || yellowThreshold>0) {
			missedCallChanged = missedCallCount!=info.count;
			missedCallCount=info.count;
			Log.d("RedAlertWallpaper:CallManager", "Missed calls (all): "+missedCallCount);
			if (redThreshold>0 && missedCallCount>=redThreshold) newLevel=AlertLevel.RED;
			else if (yellowThreshold>0 && missedCallCount>=yellowThreshold) newLevel=AlertLevel.YELLOW;
			else if ((yellowThreshold<=0 || missedCallCount>=yellowThreshold) && (redThreshold>0 && missedCallCount<redThreshold) && yellowThreshold!=0) newLevel=AlertLevel.YELLOW;
		} else {
			missedCallChanged = missedCallCount!=info.filteredCount;
			missedCallCount=info.filteredCount;
			Log.d("RedAlertWallpaper:CallManager", "Missed calls (filtered): "+missedCallCount);
		}
		callerName=info.text;
		// The contact filter level can only raise the count-based level: one caller with filter
		// level 2 gives RED even when the count is below every threshold.
		if (newLevel.getValue()<info.level.getValue()) {
			newLevel=info.level;
		}
		Uri newPhotoUri=null;
		long newPhotoUriDate=0;
		// A photo is offered only for a non-GREEN level with photos enabled. Otherwise photo and
		// date fall back to empty, which itself counts as a change below.
		if (newLevel!=AlertLevel.GREEN && showCallerPhoto) {
			newPhotoUri=info.photoUri;
			newPhotoUriDate=info.timestamp;
		}
		boolean photoChanged, dateChanged;
		// Uri.equals needs a non-null receiver. When either side is null, a reference comparison
		// is enough, and it reports a change only when exactly one side is null.
		if (newPhotoUri!=null && callerPhotoUri!=null) {
			photoChanged=!newPhotoUri.equals(callerPhotoUri);
		} else {
			photoChanged=newPhotoUri!=callerPhotoUri;
		}
		callerPhotoUri=newPhotoUri;
		dateChanged=newPhotoUriDate!=callerDate;
		callerDate=newPhotoUriDate;
		// A level change sends only onAlertLevelChanged, with falling true when the new level
		// ranks lower. On a return to GREEN, caller data is cleared first, so listeners see no
		// stale caller.
		if (alertState!=newLevel) {
			boolean falling = newLevel.getValue()<alertState.getValue();
			alertState=newLevel;
			if (alertState==AlertLevel.GREEN) {
				clearState();
			}
			for (AlertProviderListener listener : listeners) {
				listener.onAlertLevelChanged(alertState, falling, this);
			}
		} else {
			if (photoChanged || dateChanged || missedCallChanged) {
				for (AlertProviderListener listener : listeners) {
					listener.onAlertUpdated(callerPhotoUri, AlertSource.CALLS, this, callerDate, missedCallCount);
				}
			}
		}
		// callerName was set from the query even when nothing is alerting, so a steady GREEN is
		// cleared here too.
		if (alertState==AlertLevel.GREEN) {
			clearState();
		}
	}
	private void clearState() {
		callerCache.clear();
		callerName=null;
		callerPhotoUri=null;
		callerDate=0;
	}
	/**
	 * Reads new missed calls newer than lastSeenCallDate, oldest first, so on equal filter levels the
	 * latest call wins the name, photo and timestamp.
	 */
	private AlertStatus queryMissedCalls() {
		Cursor cur = null;
		int count = 0;
		int maxlevel=0;
		// When ContactFilterStorage reports changed filter data, cached lookups are dropped so the
		// new filter levels apply.
		if (ContactFilterStorage.waitForInstance().takeDirtyFlag(0)) {
			Log.d("RedAlertWallpaper:CallManager", "Change in database noticed, clearing cache (calls)");
			callerCache.clear();
		}
		AlertStatus outdata=new AlertStatus();
		
		// date > lastSeenCallDate means calls logged before the last reset are ignored; with 0 every
		// new missed call counts.
		String query="type="+CallLog.Calls.MISSED_TYPE+" and new=1 and date > "+lastSeenCallDate;
		try {
			// Rows come oldest first, so a later row with an equal or higher filter level
			// overwrites the shown caller.
			cur = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME }, query, null, CallLog.Calls.DATE+" ASC");
			if (cur!=null) {
				if (cur.getCount() > 0) {
					// count covers every matching row, including rows with no number, which the
					// loop otherwise skips.
					count=cur.getCount();
					outdata.count=count;
					ContactInfo contact = null;
					for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
						String callerPhoneNumber = cur.getString(cur.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
						String name = cur.getString(cur.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
						if (callerPhoneNumber!=null && callerPhoneNumber.length()>0) {
							int level=0;
							// Each distinct number is looked up once until the cache is cleared,
							// and its stored filter level is reused after that.
							if (callerCache.containsKey(callerPhoneNumber)) {
								contact=callerCache.get(callerPhoneNumber);
								level=contact.filter;
							} else {
								contact = ContactFilterStorage.waitForInstance().lookupContactByNumber(callerPhoneNumber, 0);
								level = contact.filter;
								callerCache.put(callerPhoneNumber, contact);
							}
							if (level>0) {outdata.filteredCount++;}
							// Lower-level calls still counted in filteredCount above but do not replace
							// the shown caller.
							if (level<maxlevel) {continue;}
							maxlevel=level;
							// A row without a cached name still raises maxlevel but keeps the
							// earlier caller's name, photo and timestamp. Example: filter levels
							// 2, 1, 2 with names give filteredCount 3, maxlevel 2, and the third
							// call as the shown caller.
							if (name!=null && name.length()>0) {
								outdata.text=name;
								ContactInfo current = callerCache.get(callerPhoneNumber);
								outdata.photoUri=current.photoUri;
								outdata.timestamp= cur.getLong(cur.getColumnIndexOrThrow(CallLog.Calls.DATE));
							}
						}
					}
				}
			}
		} catch (SecurityException e) {
			Log.e("RedAlertWallpaper:CallManager", "Unexpected Permission denial while getting Callog - "+e.getMessage());
		} catch (Exception e) {
			Log.e("RedAlertWallpaper:CallManager", "Error getting Calllog: "+e.getMessage());
		} finally {
			// Runs on success and on failure alike; whatever outdata gathered before an exception
			// is still returned, with its level mapped below.
			if (cur!=null) cur.close();
		}
		// Filter level 1 maps to YELLOW and 2 to RED; anything else, including no rows at all,
		// gives GREEN.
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
	 * Stores the date of the newest call of any type as the cutoff, read from the first row of a
	 * newest-first query; an empty log gives 0. Does nothing before monitoring starts, and a
	 * permission denial leaves the old cutoff in place.
	 */
	private void loadLastSeenCallDate() {
		Cursor cur = null;
		if (contentResolver==null) {
			return;
		}
		try {
			cur = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.DATE }, null, null, CallLog.Calls.DATE+" DESC");
		} catch (SecurityException e) {
			Log.e("RedAlertWallpaper:CallManager", "Unexpected Permission denial - "+e.getMessage());
			return;
		} catch (Exception e) {
			Log.e("RedAlertWallpaper:CallManager", "Error getting Call Oldest ID: "+e.getMessage());
			cur = null;
		}
		
		if (cur!=null) {
			try {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					lastSeenCallDate=cur.getLong(0);
				} else {
					lastSeenCallDate=0;
				}
			} finally {
				cur.close();
			}
		} else {
			Log.e("RedAlertWallpaper:CallManager", "Error getting Call Oldest ID - cursor == null");
		}
		Log.d("RedAlertWallpaper:CallManager", "Oldest CallID: "+lastSeenCallDate);
	}
	/**
	 * Both permissions are checked before monitoring starts; lacking either one turns call alerts
	 * off.
	 */
	public static String[] getRequiredPermissions() {
		return new String[] { Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS };
	}
	/**
	 * Can be called when already stopped: the observer is unregistered only while a resolver is
	 * held. Any pending refresh task is removed.
	 */
	private void stopMonitoring() {
		if (contentResolver!=null) {
			Log.d("RedAlertWallpaper:CallManager", "Stopping");

			contentResolver.unregisterContentObserver(callLogObserver);
			contentResolver=null;
		}
		callerCache.clear();
		callerName=null;
		handler.removeCallbacks(startRunnable);
	}
	/**
	 * Order matters here: ContactFilterStorage is initialized before any refresh uses it, and the
	 * observer is registered and the cutoff loaded before the refresh task is posted.
	 */
	private void startMonitoring() {
		if (!alertOnCall) return;
		if (contentResolver!=null) {
			//already started
			return;
		}
		
		// Missing permissions also store prefAlertOnCall as false, so the saved setting matches
		// the disabled state.
		if (!PermissionHelper.hasPermissions(getRequiredPermissions(), context)) {
			// Lack permissions required to function, disable self
			Log.w("RedAlertWallpaper:CallManager", "Missing system permission to start up, disabling self in settings and abort");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("prefAlertOnCall", false);
			editor.commit();
			alertOnCall=false;
			return;
		}
		
		ContactFilterStorage.initialize(context);

		Log.d("RedAlertWallpaper:CallManager", "Permissions checked, Starting up");
		try {
			contentResolver = context.getContentResolver();
			contentResolver.registerContentObserver(CallLog.CONTENT_URI, true, callLogObserver);
			loadLastSeenCallDate();
		} catch (Exception e) {
			Log.e("RedAlertWallpaper:CallManager", "Error setting Calllog Observer: "+e.getMessage());
		}
		handler.post(startRunnable);
		
	}
	/**
	 * Returns null while GREEN. Otherwise it returns the caller name when requested and enabled,
	 * else the custom reason, else a count text; for example 3 calls give "3 Missed Audio
	 * Messages".
	 */
	@Override
	public String describe(boolean withName) {
		String retval=null;
		if (alertState!=AlertLevel.GREEN) {
			if (withName && showCallerName && callerName!=null && callerName.length()>0) {
				retval=callerName;
			} else {
				retval=customReason;
				if (retval==null) {
					if (missedCallCount==1) {
						retval="Missed Audio Message";
					} else {
						retval=String.valueOf(missedCallCount)+" Missed Audio Messages";
					}
				}
			}
		}
		return retval;
	}
	/**
	 * Clears the alert without notifying listeners. It moves the cutoff to the newest logged call,
	 * so calls already missed stop counting at the next refresh.
	 */
	@Override
	public void reset() {
		alertState=AlertLevel.GREEN;
		clearState();
		loadLastSeenCallDate();
	}
	/**
	 * Returns photo details only while alerting with a photo available and photo display enabled;
	 * otherwise null.
	 */
	@Override
	public ImageEntry getSettings() {
		if (showCallerPhoto && callerPhotoUri!=null && alertState!=AlertLevel.GREEN) {
			ImageEntry entry=new ImageEntry();
			entry.timestamp=callerDate;
			entry.uri=callerPhotoUri;
			entry.count=missedCallCount;
			entry.source=AlertSource.CALLS;
			return entry;
		} else {
			return null;
		}
	}
	public AlertLevel getAlertState() {
		return alertState;
	}
	/**
	 * A duplicate is logged but still added, so it must then be removed as many times. The first
	 * listener creates the observer before settings are loaded, because starting monitoring
	 * registers that observer.
	 */
	public void addListener(AlertProviderListener listener) {
		if (listeners.contains(listener)) {
			Log.e("RedAlertWallpaper:CallManager", "Trying to double add listener");
		}
		listeners.add(listener);
		if (listeners.size()==1) {
			Log.d("RedAlertWallpaper:CallManager", "Preparing to start");
			callLogObserver = new CallObserver(this, handler);
			prefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(prefs, null);
		}
	}
	/**
	 * When the list empties, preference updates stop and monitoring ends; the observer is dropped
	 * and recreated by the next first listener.
	 */
	public void removeListener(AlertProviderListener listener) {
		if (!listeners.remove(listener)) {
			Log.e("RedAlertWallpaper:CallManager", "Listener to remove not found");
		}
		if (listeners.isEmpty()) {
			Log.d("RedAlertWallpaper:CallManager", "Shutting down");
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			stopMonitoring();
			callLogObserver=null;
		}
	}
	/**
	 * Reloads every setting whatever key changed. When red is set at or below yellow, yellow is
	 * turned off: yellow 5 and red 3 leave only red at 3. The custom reason applies only when
	 * prefEnableCustomReasonCall is false, and empty text counts as none.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		yellowThreshold=prefs.getInt("prefAlarmYellowCall", 0);
		redThreshold=prefs.getInt("prefAlarmRedCall", 0);
		alertOnCall=prefs.getBoolean("prefAlertOnCall", false);
		showCallerName=prefs.getBoolean("prefCallsShowName", false);
		showCallerPhoto=prefs.getBoolean("prefCallsShowPhoto", true);
		if (redThreshold<=yellowThreshold && redThreshold!=0) {
			yellowThreshold=0;
		}
		customReason=null;
		if (!prefs.getBoolean("prefEnableCustomReasonCall", true)) {
			customReason=prefs.getString("prefCustomReasonCallText", null);
			if (customReason!=null && customReason.length()==0) customReason=null;
		}
		if (alertOnCall) {
			startMonitoring();
		} else {
			stopMonitoring();
		}
	}
}
