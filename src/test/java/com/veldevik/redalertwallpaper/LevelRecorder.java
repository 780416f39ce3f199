package com.veldevik.redalertwallpaper;

import android.net.Uri;
import app.alert.AlertLevel;
import app.alert.AlertProviderListener;
import app.alert.AlertSource;
import app.alert.AlertProvider;
import java.util.ArrayList;
import java.util.List;

/** Listens to a source as the engine does and keeps the levels it hears, in order. */
class LevelRecorder implements AlertProviderListener {
    final List<AlertLevel> heard = new ArrayList<>();

    /**
     * Keeps only the level; the falling flag and the source are ignored.
     */
    @Override public void onAlertLevelChanged(AlertLevel level, boolean falling, AlertProvider source) { heard.add(level); }
    /**
     * Updates are not recorded, only level changes.
     */
    @Override public void onAlertUpdated(Uri photo, AlertSource type, AlertProvider source, long time, int count) { }
}
