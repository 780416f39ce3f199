/*
 * Sends synthetic taps to a TripleTapManager and counts its refresh callbacks and started
 * activities. The main looper is advanced with idleFor, so uptime moves and delayed posts run
 * between events. With triple tap off, a double tap refreshes at once. With it on, two taps
 * refresh only after a further wait, and three taps open the settings screen without refreshing.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Touch events on the wallpaper through the tap manager RedAlert builds. */
@RunWith(RobolectricTestRunner.class)
public class TripleTapManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private int refreshes;

    /**
     * The preference is committed before construction so the manager reads it.
     */
    private TripleTapManager start(boolean tripleTap) {
        app.getSharedPreferences("redalertsettings", 0).edit().putBoolean("prefTripleTap", tripleTap).commit();
        TripleTapManager manager = new TripleTapManager(app);
        manager.addListener(() -> refreshes++);
        return manager;
    }

    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A 50 ms tap, then a 100 ms pause. */
    private static void tap(TripleTapManager manager) {
        long down = SystemClock.uptimeMillis();
        // Both events share one down time; the up event is stamped 50 ms later.
        manager.onTouch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        later(50);
        manager.onTouch(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        later(100);
    }

    @Test
    public void doubleTapRefreshesAtOnceWithoutTripleTap() {
        TripleTapManager manager = start(false);
        tap(manager);
        tap(manager);
        assertEquals(1, refreshes);
    }

    @Test
    public void withTripleTapADoubleTapWaitsAndAThirdTapOpensTheSettings() {
        TripleTapManager manager = start(true);
        tap(manager);
        tap(manager);
        // The refresh is held back while a third tap could still come.
        assertEquals(0, refreshes);
        // After 500 ms more with no third tap, the held refresh runs once.
        later(500);
        assertEquals(1, refreshes);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A one-second gap before the next sequence.
        later(1000);
        tap(manager);
        tap(manager);
        tap(manager);
        // The wait shows the third tap cancelled the held refresh, so the count stays at 1.
        later(1000);
        assertEquals(1, refreshes);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Prefs.class.getName(), settings.getComponent().getClassName());
    }
}
