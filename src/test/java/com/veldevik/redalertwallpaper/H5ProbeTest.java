package com.veldevik.redalertwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H5ProbeTest {
    @Test
    public void probe() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("redalertsettings", 0).edit().putInt("LastAlert", 0).commit();
        RedAlert service = Robolectric.setupService(RedAlert.class);
        BitmapSurfaceHolder holder = ShadowWallpaperEngine.start(service.onCreateEngine(), 400, 700);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("H5 normal " + Integer.toHexString(holder.getBitmap().getPixel(40, 350)) + " frames " + holder.getFramesPosted());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("H5 docked " + Integer.toHexString(holder.getBitmap().getPixel(40, 350)) + " frames " + holder.getFramesPosted());
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("H5 silent " + Integer.toHexString(holder.getBitmap().getPixel(40, 350)) + " frames " + holder.getFramesPosted());
    }
}
