package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The wallpaper engine as RedAlert creates it, shown on a bitmap-backed surface and driven by the
 * alert sources' own input (here the battery broadcast).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RedAlertWallpaperEngineTest {
    private static final int W = 400, H = 700;
    private SharedPreferences prefs;
    private RedAlertWallpaperEngine engine;
    private BitmapSurfaceHolder holder;

    @Before
    public void setUp() {
        // frames come only as the clock moves, so an animating alert does not run idle() forever
        ShadowChoreographer.setPaused(true);
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
    }

    private void set(Object... keysAndValues) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) editor.putBoolean((String) keysAndValues[i], (Boolean) value);
            else if (value instanceof Integer) editor.putInt((String) keysAndValues[i], (Integer) value);
            else editor.putString((String) keysAndValues[i], (String) value);
        }
        editor.commit();
    }

    private void start() {
        RedAlert service = Robolectric.setupService(RedAlert.class);
        engine = (RedAlertWallpaperEngine) service.onCreateEngine();
        holder = ShadowWallpaperEngine.start(engine, W, H);
    }

    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The battery broadcast at the given percent and tenths of a degree. */
    private static void battery(int percent, int temperature) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A point of the disc left of the central bar, outside the wedges. */
    private int disc() {
        Bitmap b = holder.getBitmap();
        return b.getPixel(W / 10, H / 2);
    }

    @Test
    public void theDiscShowsTheRestoredLevelAndFollowsAndStoresEachChange() {
        set("LastAlert", 1, "prefAlarmRedBattery", 15);
        start();
        assertEquals(Color.argb(0xff, 0xc8, 0xc8, 0x00), disc());
        battery(10, 250);
        assertEquals(2, prefs.getInt("LastAlert", -1));
        assertEquals(Color.argb(0xff, 0x80, 0x00, 0x00), disc());
        later(1200);
        try (java.io.FileOutputStream o = new java.io.FileOutputStream("/tmp/h3/frame.png")) { holder.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, o); } catch (Exception e) { throw new RuntimeException(e); }
    }
}
