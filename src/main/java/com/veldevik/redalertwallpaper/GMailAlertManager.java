package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.util.Log;

import app.alert.AlertLevel;
import app.alert.AlertProviderListener;
import app.alert.AlertProvider;

import java.util.Vector;

/**
 * Alert source for Gmail. No setting enables it and nothing raises it, so its level stays green.
 */
public class GMailAlertManager implements AlertProvider {
	private Vector<AlertProviderListener> listeners = new Vector<AlertProviderListener>();
	private AlertLevel level = AlertLevel.GREEN;
	private Context context;

	GMailAlertManager(Context context) {
		this.context = context;
	}

	public AlertLevel getAlertLevel() {
		return level;
	}

	public void addListener(AlertProviderListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AlertProviderListener listener) {
		if (!listeners.remove(listener)) {
			Log.e("RedAlertWallpaper:GMail", "Listener to remove not found");
		}
	}

	@Override
	public String describe(boolean withName) {
		return null;
	}

	@Override
	public void reset() {
		level = AlertLevel.GREEN;
	}

	@Override
	public ImageEntry getSettings() {
		return null;
	}
}
