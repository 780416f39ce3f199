package com.veldevik.redalertwallpaper;

import android.content.SharedPreferences;

/** Writes settings as the settings screen does: pairs of key and value (Boolean, Integer or String). */
final class TestPrefs {
    private TestPrefs() {
    }

    static void set(SharedPreferences prefs, Object... keysAndValues) {
        SharedPreferences.Editor editor = prefs.edit();
        // Keys sit at even indices with their values after them. An odd count throws at the last
        // key, and another value type fails its String cast.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) editor.putBoolean((String) keysAndValues[i], (Boolean) value);
            else if (value instanceof Integer) editor.putInt((String) keysAndValues[i], (Integer) value);
            else editor.putString((String) keysAndValues[i], (String) value);
        }
        // commit is synchronous, so reads right after see every pair.
        editor.commit();
    }
}
