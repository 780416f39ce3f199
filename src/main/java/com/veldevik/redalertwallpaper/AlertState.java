package com.veldevik.redalertwallpaper;

import android.net.Uri;

import app.alert.AlertLevel;

class AlertState {
	int messageCount = 0;
	int redCount = 0;
	AlertLevel level = AlertLevel.GREEN;
	String sender = null;
	Uri ringtone = null;
	long timestamp;
}
