package com.veldevik.redalertwallpaper;

import android.net.Uri;

import app.alert.AlertLevel;

/**
 * Plain holder with defaults of GREEN, zero priority and count, and no text or sound.
 */
class AlertStatus {
    long timestamp;
    int priority;
    int count;
    AlertLevel level;
    String text;
    Uri sound;
    
    AlertStatus() {
        super();
        priority = 0;
        count = 0;
        level = AlertLevel.GREEN;
        text = null;
        sound = null;
    }
}
