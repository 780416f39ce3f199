package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import app.alert.AlertLevel;
import app.alert.SignalListener;
import app.alert.AlertProvider;

import java.util.List;
import java.util.Vector;

/**
 * Reads the active network's signal strength in dBm, the Wi-Fi RSSI or the mobile signal, for the
 * signal indicator. No setting gives it thresholds, so its level stays green.
 */
public class SignalManager implements AlertProvider {
	/**
	 * One Runnable instance, so removeCallbacks in removeListener can cancel exactly the pending
	 * poll.
	 */
	private final Runnable pollRunnable = () -> readSignal();
	private Vector<SignalListener> listeners = new Vector<SignalListener>();
	private Context context;
	/**
	 * Bound to the looper of the thread that builds the manager; building it on a thread without a
	 * looper throws.
	 */
	private Handler handler = new Handler();
	private boolean wifi = false;
	private boolean valid = false;
	private int signalDbm = 0;

	SignalManager(Context p_context) {
		context = p_context;
	}

	/**
	 * Takes one reading and tells the listeners, with true when the active network switched
	 * between Wi-Fi and mobile so the indicator changes its type; the next reading follows 5
	 * seconds later.
	 */
	private void readSignal() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		// With no active network the reading falls to the mobile branch.
		boolean newWifi = active != null && active.getType() == ConnectivityManager.TYPE_WIFI;
		if (newWifi) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			signalDbm = wm.getConnectionInfo().getRssi();
			// An RSSI of -127 means no Wi-Fi link
			valid = signalDbm > -127;
		} else {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getSignalStrength exists from API 29, so below it the mobile reading is always
			// invalid.
			SignalStrength strength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? tm.getSignalStrength() : null;
			List<CellSignalStrength> cells = strength != null ? strength.getCellSignalStrengths() : null;
			// Only the first cell's dBm is read, and an empty list or UNAVAILABLE makes the
			// reading invalid.
			valid = cells != null && !cells.isEmpty() && cells.get(0).getDbm() != CellInfo.UNAVAILABLE;
			signalDbm = valid ? cells.get(0).getDbm() : 0;
		}
		// wifi starts false, so the first Wi-Fi reading reports a switch.
		boolean switched = newWifi != wifi;
		wifi = newWifi;
		for (SignalListener listener : listeners) {
			listener.onSignalRead(switched);
		}
		// Rescheduled on every reading, so polling runs until removeListener cancels it.
		handler.postDelayed(pollRunnable, 5000);
	}

	@Override
	public String describe(boolean bottomLabel) {
		// Never leaves green, so there is no reason to tell
		return null;
	}

	@Override
	public void reset() {
	}

	@Override
	public ImageEntry getSettings() {
		return null;
	}

	public AlertLevel getAlertLevel() {
		return AlertLevel.GREEN;
	}

	public int getValue() {
		return signalDbm;
	}

	public boolean hasValue() {
		return valid;
	}

	public boolean isWifi() {
		return wifi;
	}

	public void addListener(SignalListener listener) {
		listeners.add(listener);
		// Only the first listener starts polling; later ones join the running loop.
		if (listeners.size() == 1) {
			Log.d("RedAlertWallpaper:Signal", "Starting up");
			handler.post(pollRunnable);
		}
	}

	public void removeListener(SignalListener listener) {
		if (!listeners.remove(listener)) {
			Log.e("RedAlertWallpaper:Signal", "Listener to remove not found");
		}
		if (listeners.isEmpty()) {
			Log.d("RedAlertWallpaper:Signal", "Shutting down");
			handler.removeCallbacks(pollRunnable);
			// hasValue turns false while stopped; signalDbm keeps its last reading.
			valid = false;
		}
	}
}
