package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.WindowManager;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import com.veldevik.redalertwallpaper.overlay.OverlayService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayConnectorTest {
    /** The left edge of the border at mid height, as the overlay window draws it. */
    private static int edge(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(1, view.getHeight() / 2);
    }

    @Test
    public void theLevelReachesTheOverlayWhichAnswersItsStatus() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE).edit().putInt("LastAlert", 0)
                .putInt("prefAlarmYellowBattery", 30).commit();
        // the accessibility host starts the overlay, then the wallpaper starts and asks its status
        OverlayService overlay = Robolectric.setupService(OverlayService.class);
        ReflectionHelpers.callInstanceMethod(overlay, "onServiceConnected");
        RedAlert redAlert = Robolectric.setupService(RedAlert.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE)
                .getBoolean("OverlayServiceRunning", false));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWindowManagerImpl windows = Shadow.extract(overlay.getSystemService(Context.WINDOW_SERVICE));
        assertTrue(windows.getViews().isEmpty()); // green shows no border

        // the engine's level change: the battery drops under its yellow mark
        WallpaperService.Engine engine = redAlert.onCreateEngine();
        ShadowWallpaperEngine.start(engine, 200, 350);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        List<View> views = windows.getViews();
        assertEquals(1, views.size());
        View border = views.get(0);
        border.layout(0, 0, ((WindowManager.LayoutParams) border.getLayoutParams()).width,
                ((WindowManager.LayoutParams) border.getLayoutParams()).height);
        int yellow = edge(border);
        assertTrue(Color.alpha(yellow) > 0 && Color.red(yellow) > 200 && Color.green(yellow) > 200
                && Color.blue(yellow) == 0);

        // the wallpaper's end (the host destroys its engine, then the service) clears the border
        engine.onDestroy();
        redAlert.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the overlay's view waits for the next vsync
        assertEquals(0, Color.alpha(edge(border)));
    }

    @Test
    public void theOverlayListensOnlyInsideTheAppAndLetsItsWakeLockGoWhenDestroyed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WAKE_LOCK);
        app.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE).edit().putInt("LastAlert", 2)
                .putInt("prefAodWakelockMins", 5).commit();
        OverlayService overlay = Robolectric.setupService(OverlayService.class);
        ReflectionHelpers.callInstanceMethod(overlay, "onServiceConnected");
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("com.veldevik.redalertwallpaper.intent.action.OVERLAYALERTLEVEL"))
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        overlay.onDestroy();
        assertFalse(wakeLock.isHeld());
    }
}
