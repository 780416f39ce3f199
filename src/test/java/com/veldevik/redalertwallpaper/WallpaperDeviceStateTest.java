/*
 * Starts the engine that RedAlert creates in green, with animation and triple tap off, and draws
 * it into a 200×350 bitmap. The test changes the battery and ringer state and samples one pixel
 * after each change.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The engine as RedAlert creates it, in green, following the device's dock, ringer and taps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperDeviceStateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RedAlertWallpaperEngine engine;
    private BitmapSurfaceHolder holder;

    @Before
    public void showGreen() {
        // LastAlert 0 starts the engine in green, and turning off animation keeps the sampled
        // colour steady.
        app.getSharedPreferences("redalertsettings", 0).edit().putInt("LastAlert", 0)
                .putBoolean("prefAnimateGreen", false).putBoolean("prefTripleTap", false).commit();
        engine = (RedAlertWallpaperEngine) Robolectric.setupService(RedAlert.class).onCreateEngine();
        holder = ShadowWallpaperEngine.start(engine, 200, 350);
    }

    /**
     * Idling first lets receivers and the redraw run. The pixel sits at mid-height, 175 of 350,
     * and 20 px from the left edge.
     */
    private int disc() {
        shadowOf(Looper.getMainLooper()).idle();
        return holder.getBitmap().getPixel(20, 175);
    }

    @Test
    public void pluggingInShowsTheDockedColourAndSilentModeTheSilentColour() {
        assertEquals(RedAlert.COLOR_GREEN, disc());
        // A USB-plugged battery at 50 of 100 switches to the docked blue.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        assertEquals(RedAlert.COLOR_BLUE, disc());
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The ringer-change broadcast follows the mode change, which has already been made.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        // The device is still plugged in, yet silent grey is shown over docked blue.
        assertEquals(RedAlert.COLOR_GREY, disc());
    }
}
