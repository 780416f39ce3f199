/*
 * Tracks whether the device is silenced, meaning the ringer is silent or vibrate or the global
 * "zen_mode" setting is above 0. It combines this with two preferences to answer shouldSilence and
 * isMuted. The first listener added loads the preferences and registers a ringer-mode broadcast
 * receiver and a zen-mode content observer. The last listener removed unregisters them.
 * notifyListeners sends each ToggleListener the combined isSilenced value.
 */
package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import app.alert.ToggleListener;

import java.util.Vector;

public class SilenceEnforcer implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	private Context context;
	/**
	 * True for both silent and vibrate ringer modes.
	 */
	private boolean ringerSilent = false;

	private SharedPreferences prefs;
	private boolean enforceSilence;
	private boolean muteOnCalls;

	private boolean silenceRequested = false;
	/**
	 * Created on the constructing thread and given to the zen observer, so its callbacks are
	 * dispatched on that thread.
	 */
	private Handler handler = new Handler();
	private RingerModeReceiver ringerReceiver;

	private ZenModeObserver zenObserver;
	
	private boolean zenActive = false;

	private Vector<ToggleListener> listeners = new Vector<ToggleListener>();
	
	SilenceEnforcer(Context p_context) {
		context = p_context;
		
		prefs = p_context.getSharedPreferences("redalertsettings",
                Context.MODE_PRIVATE);
	}

	// Static accessors for the receiver and observer classes in this package
	static boolean zenChanged(SilenceEnforcer owner) {
		return owner.updateZenState();
	}

	static boolean ringerChanged(SilenceEnforcer owner) {
		return owner.updateRingerState();
	}

	static void notifyListenersFromReceiver(SilenceEnforcer owner) {
		owner.notifyListeners();
	}
	
	private boolean updateZenState() {
		// Returns true only when the value changes; a missing setting forces false but still
		// returns false.
		try {
			boolean newZenValue = Settings.Global.getInt(context.getContentResolver(), "zen_mode") > 0;
			if (zenActive != newZenValue) {
				zenActive = newZenValue;
				return true;
			}
		} catch (Settings.SettingNotFoundException e) {
			Log.w("RedAlertWallpaper:SilenceEnforcer", "Priority mode setting not found");

			zenActive = false;
		}
		
		return false;
	}
	
	private boolean updateRingerState() {
		AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		int ringerMode = mgr.getRingerMode();
		boolean value = ringerMode == AudioManager.RINGER_MODE_SILENT || 
							ringerMode == AudioManager.RINGER_MODE_VIBRATE;
		
		// Returns true only on change, so callers can skip notifying when nothing moved.
		if (ringerSilent != value) {
			ringerSilent = value;
			
			return true;
		}
		
		return false;
	}

	
	private void setReceiversActive(boolean p_shouldBeActive) {
		// A non-null ringerReceiver marks the registered state. Both states are read right after
		// registering, so isSilenced is correct before the first broadcast or change. The true
		// flag also reports changes to descendant URIs.
		if (p_shouldBeActive && ringerReceiver == null) {
			ringerReceiver = new RingerModeReceiver(this);
			context.registerReceiver(ringerReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));

			updateRingerState();
			
			zenObserver = new ZenModeObserver(this, handler);
			context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("zen_mode"), true, zenObserver);
			updateZenState();
			
			
			Log.d("RedAlertWallpaper:SilenceEnforcer", "Start listening for Ringer Status");
		} else if (ringerReceiver != null) {
			// Nulling both fields after unregistering lets a later call register fresh instances.
			if (zenObserver != null) {
				context.getContentResolver().unregisterContentObserver(zenObserver);
				zenObserver = null;
			}
			
			context.unregisterReceiver(ringerReceiver);
			ringerReceiver = null;
			
			Log.d("RedAlertWallpaper:SilenceEnforcer", "Stop listening for Ringer Status");
		}
	}

	private void notifyListeners() {
		for (ToggleListener listener : listeners) {
			// Each listener receives the current combined state, not the single source that
			// changed.
			listener.onToggled(isSilenced());
		}
	}
	
	public boolean isSilenced() {
		return ringerSilent || zenActive;
	}

	public void addListener(ToggleListener p_listener) {
		listeners.add(p_listener);
		
		// Preferences are loaded before the receivers start, so shouldSilence sees the settings as
		// soon as state is tracked.
		if (listeners.size() == 1) {
			Log.d("RedAlertWallpaper:SilenceEnforcer", "Starting up");

			prefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(prefs, null);
			
			setReceiversActive(true);
		}
	}
	
	
	public boolean shouldSilence() {
		// This is false while no receiver is registered (no listeners), because the ringer and zen
		// flags are not kept current then.
		return enforceSilence && ringerReceiver != null && (ringerSilent || zenActive);
	}
	
	/** Sounds stay off while silence is enforced, or during a call when "Mute during calls" is on. */
	public boolean isMuted() {
		// The audio mode is read fresh on each call, and MODE_IN_COMMUNICATION also counts as a
		// call.
		int mode = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).getMode();
		return shouldSilence() || (muteOnCalls && (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION));
	}

	public void removeListener(ToggleListener p_listener) {
		if (!listeners.remove(p_listener)) {
			Log.e("RedAlertWallpaper:SilenceEnforcer", "Listener to remove not found");
		}
		
		if (listeners.isEmpty()) {
			Log.d("RedAlertWallpaper:SilenceEnforcer", "Shutting down");

			
			setReceiversActive(false);
			
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String p_key) {
		// A null key, as on first load, or either watched key rereads both values. The defaults
		// are false for enforcing silence and true for muting on calls.
		if (p_key == null || p_key.equals("prefEnforceSilence") || p_key.equals("prefMuteOnCalls")) {
			enforceSilence = prefs.getBoolean("prefEnforceSilence", false);
			muteOnCalls = prefs.getBoolean("prefMuteOnCalls", true);
		}
	}
}
