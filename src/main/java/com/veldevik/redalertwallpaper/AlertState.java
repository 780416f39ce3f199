/*
 * Mutable holder for message and filtered counts, an alert level starting at green, a sender, a
 * photo URI and a timestamp.
 */
package com.veldevik.redalertwallpaper;

import android.net.Uri;

import app.alert.AlertLevel;

class AlertState {
	int messageCount = 0;
	int filteredCount = 0;
	AlertLevel level = AlertLevel.GREEN;
	String sender = null;
	Uri photoUri = null;
	long timestamp;
}
