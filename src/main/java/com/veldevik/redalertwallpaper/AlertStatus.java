package com.veldevik.redalertwallpaper;

import android.net.Uri;

import app.alert.AlertLevel;

/**
 * Plain holder with defaults of GREEN, zero filtered and total count, and no text or photo.
 */
class AlertStatus {
    long timestamp;
    int filteredCount;
    int count;
    AlertLevel level;
    String text;
    Uri photoUri;
    
    AlertStatus() {
        super();
        filteredCount = 0;
        count = 0;
        level = AlertLevel.GREEN;
        text = null;
        photoUri = null;
    }
}
