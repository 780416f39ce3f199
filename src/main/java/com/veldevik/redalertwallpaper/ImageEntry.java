package com.veldevik.redalertwallpaper;

import android.net.Uri;

import app.alert.AlertSource;

/**
 * One image and its alert source; timestamp and count are set and read by other classes.
 */
public class ImageEntry {
	public Uri uri;
	public long timestamp;
	public AlertSource source;
	int count;
}
