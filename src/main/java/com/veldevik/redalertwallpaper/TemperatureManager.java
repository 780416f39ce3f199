/*
 * Raises alert levels from battery temperature readings. Adding the first listener loads settings;
 * when a threshold or a temperature indicator is enabled, it registers a battery-change receiver
 * and schedules the poll task after 10 seconds. The static accessors expose the poll task,
 * handler, suspend flag, the file read and the reading handler to other classes in the package.
 * Each reading passed to onTemperatureChanged is compared with the previous one, and listeners
 * hear about threshold crossings and, optionally, every reading.
 */
package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import app.alert.AlertLevel;
import app.alert.TemperatureListener;
import app.alert.SysReader;
import app.alert.AlertProvider;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class TemperatureManager implements SharedPreferences.OnSharedPreferenceChangeListener, AlertProvider{
	private final Runnable pollRunnable = new TemperaturePoller(this);
	private Vector<TemperatureListener> listeners=new Vector<TemperatureListener>();
	private int yellowThreshold=0;
	private int redThreshold=0;
	/**
	 * Integer.MIN_VALUE means no reading yet. It lies below any threshold, so a first reading at
	 * or above one raises an alert.
	 */
	private int lastTemperature=Integer.MIN_VALUE;
	private AlertLevel alertState=AlertLevel.GREEN;
	private SharedPreferences prefs;
	private Context context;
	private TemperatureReceiver batteryReceiver = null;
	private boolean useFahrenheit=false;
	private String customReason;
	private boolean showTemperatureIndicator;
	private boolean suspended = false;
	private Handler handler = new Handler();
	TemperatureManager(Context applicationContext) {
		context=applicationContext;
		prefs=applicationContext.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
	}

	static Runnable getRunnable(TemperatureManager manager) {
		return manager.pollRunnable;
	}
	static Handler getHandler(TemperatureManager manager) {
		return manager.handler;
	}
	static void setSuspended(TemperatureManager manager, boolean suspended) {
		manager.suspended=suspended;
	}
	static Integer readTemperature(TemperatureManager manager) {
		return manager.readBatteryTemp();
	}
	static void applyTemperature(TemperatureManager manager, int newTemp) {
		manager.onTemperatureChanged(newTemp);
	}

	private void setMonitoring(boolean enable) {
		// batteryReceiver doubles as the running flag, so repeated enables or disables do nothing.
		// Stopping resets lastTemperature, so hasTemperature turns false and the first reading
		// after a restart has no previous value.
		if (enable&&batteryReceiver==null) {
			batteryReceiver = new TemperatureReceiver(this);
			context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			handler.postDelayed(pollRunnable, 10000);
			Log.d("RedAlertWallpaper:Temperature", "TemperatureManager started");
		} else if (!enable && batteryReceiver!=null) {
			context.unregisterReceiver(batteryReceiver);
			batteryReceiver=null;
			lastTemperature=Integer.MIN_VALUE;
			handler.removeCallbacks(pollRunnable);
			Log.d("RedAlertWallpaper:Temperature", "TemperatureManager stopped");
		}
	}
	/**
	 * Tries a fixed list of battery files in order and returns the value from the first one that
	 * exists, read as a whole line or as a keyed entry. Returns null while suspended or when no
	 * file exists.
	 */
	private Integer readBatteryTemp() {
		if (suspended) return null;
		File battFile = new File("/sys/class/power_supply/battery/temp");
		if (battFile.exists()) {
			return SysReader.readIntLine(battFile);
		}
		battFile = new File("/sys/class/power_supply/battery/batt_temp");
		if (battFile.exists()) {
			return SysReader.readIntLine(battFile);
		}
		battFile = new File("/sys/class/power_supply/battery/batt_temperature");
		if (battFile.exists()) {
			return SysReader.readIntLine(battFile);
		}
		battFile = new File("/sys/class/power_supply/battery/batt_attr_text");
		if (battFile.exists()) {
			return SysReader.readKeyedInt(battFile, "batt_temperature");
		}
		battFile = new File("/sys/class/power_supply/battery/smem_text");
		if (battFile.exists()) {
			return SysReader.readKeyedInt(battFile, "batt_temp");
		}
		Log.d("RedAlertWallpaper:Temperature", "DirectRead failed, no fitting sys file found");
		return null;
	}
	
	/**
	 * Edge-triggered: listeners hear onAlertColor only when a reading crosses a threshold compared
	 * with the previous reading. Rising readings check red before yellow, and falling readings
	 * check yellow before red, so a big drop goes straight to GREEN. With yellow 40 and red 45: 38
	 * then 46 gives RED, 46 then 42 gives YELLOW, and 46 then 35 gives GREEN.
	 */
	private void onTemperatureChanged(int newTemp) {
		Iterator<TemperatureListener> iterator;
		iterator=listeners.iterator();
		
		if (redThreshold!=0 && (newTemp>=redThreshold && lastTemperature<redThreshold)) {
			alertState=AlertLevel.RED;
			while(iterator.hasNext()) iterator.next().onAlertColor(alertState, false);
		} else if (yellowThreshold!=0 && (newTemp>=yellowThreshold && lastTemperature<yellowThreshold)) {
			alertState=AlertLevel.YELLOW;
			while(iterator.hasNext()) iterator.next().onAlertColor(alertState, false);
		} else if (yellowThreshold!=0 && (newTemp<=yellowThreshold-1 && lastTemperature>yellowThreshold-1)) {
			alertState=AlertLevel.GREEN;
			while(iterator.hasNext()) iterator.next().onAlertColor(alertState, true);
		} else if (redThreshold!=0 && (newTemp<=redThreshold-1 && lastTemperature>redThreshold-1)) {
			//Return to yellow or green
			if (yellowThreshold!=0) {
				alertState=AlertLevel.YELLOW;
			} else {
				alertState=AlertLevel.GREEN;
			}
			while(iterator.hasNext()) iterator.next().onAlertColor(alertState, true);
		}
		lastTemperature=newTemp;
		// With a temperature indicator shown, every reading is reported, whether or not the level
		// changed.
		if (showTemperatureIndicator) {
			for (TemperatureListener listener : listeners) {
				listener.onTemperatureRead();
			}
		}
	}
	/**
	 * bottomLabel is ignored. Returns null while GREEN, else the custom reason, else a fixed text
	 * for the level.
	 */
	@Override
	public String describe(boolean bottomLabel) {
		String retval=null;
		if (alertState!=AlertLevel.GREEN) {
			retval=customReason;
			if (retval==null) {
				if (alertState==AlertLevel.YELLOW) {
					retval="Core Temperature High";
				} else {
					retval="Core Temperature Critical";
				}
			}
		}
		return retval;
	}
	/**
	 * Only the level is cleared; lastTemperature is kept, so no new alert comes until a reading
	 * drops below a threshold and crosses it again.
	 */
	@Override
	public void reset() {
		alertState=AlertLevel.GREEN;
	}
	@Override
	public ImageEntry getSettings() {
		//No picture support for temperature alarms
		return null;
	}
	public AlertLevel getAlertState() {
		return alertState;
	}
	public int getLastTemperature() {
		return lastTemperature;
	}
	public boolean hasTemperature() {
		return lastTemperature>Integer.MIN_VALUE;
	}
	/**
	 * Duplicates are not checked. The first listener registers for preference changes and applies
	 * the current settings, which may start monitoring.
	 */
	public void addListener(TemperatureListener listener) {
		listeners.add(listener);
		if (listeners.size()==1) {
			Log.d("RedAlertWallpaper:Temperature", "Starting up");
			prefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(prefs, null);
		}
	}
	/**
	 * A stored threshold of 24 counts as off, and when red is at or below yellow, yellow is turned
	 * off. Indicator modes 5 or 6 on either indicator keep readings flowing even without
	 * thresholds; these modes are stored as strings and parsed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		yellowThreshold=prefs.getInt("prefAlarmYellowTemp", 0);
		redThreshold=prefs.getInt("prefAlarmRedTemp", 0);
		if (yellowThreshold==24) yellowThreshold=0;
		if (redThreshold==24) redThreshold=0;
		int topIndicatorMode=Integer.parseInt(prefs.getString("prefTopIndicator", "1"));
		int bottomIndicatorMode=Integer.parseInt(prefs.getString("prefBottomIndicator", "3"));
		showTemperatureIndicator=topIndicatorMode==5 || topIndicatorMode==6 || bottomIndicatorMode==5 || bottomIndicatorMode==6;
		useFahrenheit=Integer.parseInt(prefs.getString("prefTempScale", "0"))==1;
		if (redThreshold<=yellowThreshold && redThreshold!=0) {
			yellowThreshold=0;
		}
		customReason=null;
		if (!prefs.getBoolean("prefEnableCustomReasonTemp", true)) {
			customReason=prefs.getString("prefCustomReasonTempText", null);
			if (customReason!=null && customReason.length()==0) customReason=null;
		}
		setMonitoring(yellowThreshold!=0 || redThreshold!=0 || showTemperatureIndicator);
	}
	/**
	 * The last removal stops monitoring and preference updates.
	 */
	public void removeListener(TemperatureListener listener) {
		if (!listeners.remove(listener)) {
			Log.e("RedAlertWallpaper:Temperature", "Listener to remove not found");
		}
		if (listeners.isEmpty()) {
			Log.d("RedAlertWallpaper:Temperature", "Shutting down");
			setMonitoring(false);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	public boolean isFahrenheit() {
		return useFahrenheit;
	}
}
