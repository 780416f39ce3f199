package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    @Test
    public void smoke() {
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        SharedPreferences sp = prefs.getPreferenceManager().getSharedPreferences();
        System.out.println(new java.util.TreeMap<>(sp.getAll()));
    }
}
