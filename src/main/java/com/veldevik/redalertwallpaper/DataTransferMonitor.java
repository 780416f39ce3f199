/*
 * Tracks network transfer activity for an indicator that is active only while the top or bottom
 * indicator preference is set to 10. Turning monitoring on posts a SpeedSampleTask to a Handler
 * and registers a SpeedRefreshReceiver for connectivity broadcasts. Both write byte counts, flags
 * and samples back into this object through the static accessors, and they can ask it to recheck
 * connectivity. The public getters turn those counts into a 0..1 rate, using a finer scale when a
 * Wi-Fi, Ethernet or Bluetooth network is connected. Because the Handler is created without a
 * Looper argument, the constructor must run on a thread that has one.
 */
package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;

public class DataTransferMonitor implements SharedPreferences.OnSharedPreferenceChangeListener {
	private Context context;
	private SharedPreferences prefs;

	private long receivedBytes;
	private long sentBytes;
	private boolean receiving;
	private boolean sending;
	private boolean idle;
	private boolean unsupported;
	private boolean slowScale;
	private boolean offline;

	private SpeedRefreshReceiver connectivityReceiver;
	private Handler handler;
	private final Runnable pollRunnable;
	private boolean monitoring;
	private LinkedList<SpeedSample> samples;

	DataTransferMonitor(Context context) {
		pollRunnable = new SpeedSampleTask(this);
		monitoring = false;
		samples = new LinkedList();
		idle = true;
		unsupported = false;
		slowScale = true;
		offline = false;
		this.context = context;
		// This is the same preference file that ViberAlertManager reads, so both react to edits
		// made in the settings screen.
		prefs = context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
		handler = new Handler();
		prefs.registerOnSharedPreferenceChangeListener(this);
		// The null key applies the stored preferences at once, so monitoring starts during
		// construction if either indicator is already set to 10.
		onSharedPreferenceChanged(prefs, null);
	}

	// Accessors for the sampling task and the connectivity receiver
	static Runnable getPollRunnable(DataTransferMonitor monitor) {
		return monitor.pollRunnable;
	}

	static Handler getHandler(DataTransferMonitor monitor) {
		return monitor.handler;
	}

	static LinkedList<SpeedSample> getSamples(DataTransferMonitor monitor) {
		return monitor.samples;
	}

	static void setUnsupported(DataTransferMonitor monitor, boolean unsupported) {
		monitor.unsupported = unsupported;
	}

	static void setSending(DataTransferMonitor monitor, boolean sending) {
		monitor.sending = sending;
	}

	static void setReceiving(DataTransferMonitor monitor, boolean receiving) {
		monitor.receiving = receiving;
	}

	static void setReceivedBytes(DataTransferMonitor monitor, long receivedBytes) {
		monitor.receivedBytes = receivedBytes;
	}

	static void setSentBytes(DataTransferMonitor monitor, long sentBytes) {
		monitor.sentBytes = sentBytes;
	}

	static void refreshConnectivity(DataTransferMonitor monitor) {
		monitor.checkConnectivity();
	}

	/**
	 * offline is reset to true only when the network list is obtained. If the manager or the list
	 * is null, offline keeps its previous value and hasLocalNetwork stays false, which selects the
	 * slow scale.
	 */
	private void checkConnectivity() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean hasLocalNetwork = false;
		if (cm != null) {
			NetworkInfo infos[] = cm.getAllNetworkInfo();
			if (infos != null) {
				offline = true;
				// The loop stops at the first connected local network. Any other connected network
				// only clears offline. For example, with mobile data and Wi-Fi both connected, the
				// result is offline false and hasLocalNetwork true.
				for (int i = 0; i < infos.length; i++) {
					// Fast but maybe metered networks
					if ((infos[i].getType() == ConnectivityManager.TYPE_ETHERNET
							|| infos[i].getType() == ConnectivityManager.TYPE_WIFI
							|| infos[i].getType() == ConnectivityManager.TYPE_BLUETOOTH) && infos[i].isConnected()) {
						offline = false;
						hasLocalNetwork = true;
						break;
					}
					// All networks which we'll classify as slower than WIFI
					if (infos[i].isConnected()) {
						offline = false;
					}
				}
			}
		}

		// Equality means slowScale is out of step with the network just found, so the value is
		// flipped and logged only when the scale actually changes.
		if (slowScale == hasLocalNetwork) {
			slowScale = !hasLocalNetwork;
			Log.d("RedAlertWP:DataMon", "Connvectivity changed. Wifi/Ethernet/Bluetooth used: " + hasLocalNetwork + " No Connectivity: " + offline);
		}
	}

	private void setMonitoring(boolean enable) {
		if (enable && !monitoring) {
			// The first sample is taken 333 ms after monitoring starts.
			handler.postDelayed(pollRunnable, 333);
			connectivityReceiver = new SpeedRefreshReceiver(this);
			context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			Log.d("RedAlertWP:DataMon", "DataTransferMonitor started");
			monitoring = true;
			// Runs after monitoring is set so that slowScale and offline match the current network
			// before the first rate is read.
			checkConnectivity();
		} else if (!enable && monitoring) {
			if (connectivityReceiver != null) {
				context.unregisterReceiver(connectivityReceiver);
			}
			connectivityReceiver = null;
			// Clearing the flags and the sample history means isSending and isReceiving report
			// false while stopped, and a restart begins with no samples.
			sending = receiving = false;
			samples.clear();
			handler.removeCallbacks(pollRunnable);
			Log.d("RedAlertWP:DataMon", "DataTransferMonitor stopped");
			monitoring = false;
		}
	}

	public float getReceiveRate() {
		if (isOffline()) return 0;
		// A full-scale value is 125000 bytes on slow networks and 1250000 bytes on local ones. For
		// example, 62500 received bytes gives 0.5 on the slow scale and 0.05 on the fast scale.
		// Counts above the factor clamp to 1, and counts below 10 read as 0.
		int factor = slowScale ? 125000 : 1250000;
		if (receivedBytes > factor) {
			return 1.0f;
		} else if (receivedBytes < 10) {
			return 0;
		} else {
			return (float) receivedBytes / factor;
		}
	}

	public float getSendRate() {
		if (isOffline()) return 0;
		// Uses the same scaling and clamping as getReceiveRate, applied to the sent byte count.
		int factor = slowScale ? 125000 : 1250000;
		if (sentBytes > factor) {
			return 1.0f;
		} else if (sentBytes < 10) {
			return 0;
		} else {
			return (float) sentBytes / factor;
		}
	}

	public boolean isOffline() {
		return offline;
	}

	public boolean isIdle() {
		return !sending && !receiving && receivedBytes == 0 && sentBytes == 0;
	}

	public boolean isSending() {
		return sending && !isOffline();
	}

	public boolean isUnsupported() {
		return unsupported || !idle;
	}

	public boolean isReceiving() {
		return receiving && !isOffline();
	}

	public void stop() {
		// Only when idle is set does this detach from preference changes and stop monitoring, so
		// later indicator changes no longer restart it.
		if (idle) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			setMonitoring(false);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Indicator values are stored as strings. A stored value that is not a number makes
		// parseInt throw NumberFormatException.
		int top = Integer.parseInt(prefs.getString("prefTopIndicator", "1"));
		int bottom = Integer.parseInt(prefs.getString("prefBottomIndicator", "3"));
		setMonitoring(top == 10 || bottom == 10);
	}

}
