/*
 * Runs RedAlert as a service with the host clock pinned and exact alarms allowed. It writes an
 * alarm-clock setting into preferences and then walks the clock to each alarm the manager set with
 * AlarmManager, firing it through Robolectric's shadow. Assertions cover trigger times, the stored
 * LastAlert value, the description, sound, vibration and the wake lock by mode, and what is
 * scheduled next. The order of setup matters: the clock is moved and the permission granted before
 * the service and its manager exist. A listener only records level changes.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import app.alert.AlertLevel;
import app.alert.TimedAlertListener;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** The timed alert as RedAlert builds it and the wallpaper shows it, driven by the exact alarms it sets with the host. */
@RunWith(RobolectricTestRunner.class)
// instrumented so the manager's clock is the host's, which the test moves on
@Config(instrumentedPackages = "com.veldevik.redalertwallpaper.TimedAlertsManager", shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimedAlertsManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the manager reads, so edits here change its schedule.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
    private final List<AlertLevel> heard = new ArrayList<>();
    /**
     * Only level changes are recorded; the scheduled callback is ignored.
     */
    private final TimedAlertListener engine = new TimedAlertListener() {
        @Override public void onAlertLevelChanged(AlertLevel level) { heard.add(level); }
        @Override public void onAlertsScheduled() { }
    };
    private ShadowAlarmManager alarms;
    private RedAlert service;
    private TimedAlertsManager manager;

    @Before
    public void setUp() {
        // a fixed noon on the host's clock
        ShadowSystemClock.advanceBy(Duration.ofMillis(1907755200000L - ShadowSystem.currentTimeMillis()));
        // Granted for every test; the last test revokes it before writing the setting.
        shadowOf(app).grantPermissions(Manifest.permission.SCHEDULE_EXACT_ALARM);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // the engine's frames wait for the clock, so idling ends while it animates
        ShadowChoreographer.setPaused(true);
        // onCreate runs here, and the manager is taken from this same service so the test drives
        // the instance the service built.
        service = Robolectric.setupService(RedAlert.class);
        manager = RedAlert.getTimedAlertsManager(service);
    }

    /**
     * Set explicitly from the shadowed clock so it agrees with the instrumented manager's time.
     */
    private static Calendar now() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ShadowSystem.currentTimeMillis());
        return c;
    }

    /** The whole minute two hours from now, local time. */
    private static Calendar inTwoHours() {
        Calendar c = now();
        c.add(Calendar.HOUR_OF_DAY, 2);
        // Seconds and milliseconds are zeroed because the setting stores only hour and minute.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /**
     * The month gets +1 because Calendar counts months from 0; the time is written unpadded, for
     * example "14:5".
     */
    private void alarmAt(Calendar c, boolean everyday, int yellowMins, String mode) {
        prefs.edit().putBoolean("prefEnableAlarmClock", true).putBoolean("prefAlarmEveryday", everyday)
                .putString("prefAlarmDate", String.format("%04d-%02d-%02d", c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)))
                .putString("prefAlarmTime", c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE))
                .putInt("prefAlarmYellowMins", yellowMins).putString("prefAlertMode", mode).commit();
    }

    /** Moves the clock to the next alarm and lets the host deliver it. */
    private ScheduledAlarm fireNext() {
        // Needs a scheduled alarm. The clock moves exactly to its trigger time so the manager sees
        // it on time, and idling runs the delivered work on the main looper.
        ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        ShadowSystemClock.advanceBy(Duration.ofMillis(next.triggerAtTime - ShadowSystem.currentTimeMillis()));
        alarms.fireAlarm(next);
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    @Test
    public void theWallpaperTurnsYellowBeforeTheTimeThenRedAtItWithWakeAndSoundPerMode() {
        Calendar at = inTwoHours();
        // Yellow 10 minutes ahead, alert mode "6".
        alarmAt(at, false, 10, "6");
        prefs.edit().putInt("LastAlert", 0).commit();
        // The engine is started so the alert is also drawn, not only computed.
        ShadowWallpaperEngine.start(service.onCreateEngine(), 400, 700);
        // The reported next alarm is the red time itself, not the earlier yellow one.
        assertEquals(at.getTimeInMillis(), manager.getNextAlarmTime());

        // First alarm: 10 × 60000 = 600000 ms before the set time, which stores level 1 and is
        // silent in mode 6.
        assertEquals(at.getTimeInMillis() - 10 * 60000, fireNext().triggerAtTime);
        assertEquals(1, prefs.getInt("LastAlert", -1));
        assertEquals("Approaching Specified Time", manager.describe(false));
        assertFalse(manager.isSoundEnabled());

        // The second alarm at the time itself stores level 2 and, in mode 6, turns on sound,
        // vibration and the wake lock.
        assertEquals(at.getTimeInMillis(), fireNext().triggerAtTime);
        assertEquals(2, prefs.getInt("LastAlert", -1));
        assertEquals("Reached Specified Time", manager.describe(false));
        assertTrue(manager.isSoundEnabled());
        assertTrue(manager.isVibrateEnabled());
        PowerManager.WakeLock wake = TimedAlertsManager.getWakeLock(manager);
        assertTrue(wake.isHeld());
        // a one-off time in the past leaves nothing to schedule
        assertEquals(null, alarms.peekNextScheduledAlarm());

        // Reset returns the level to green and releases the lock taken at red.
        manager.reset();
        assertEquals(AlertLevel.GREEN, manager.getAlertLevel());
        assertFalse(wake.isHeld());
    }

    @Test
    public void anAlarmOutsideItsWindowRaisesNothingAndIsSetAgain() {
        Calendar at = inTwoHours();
        // No yellow minutes, mode "5".
        alarmAt(at, false, 0, "5");
        // Adding the listener is enough for the red alarm to be scheduled.
        manager.addListener(engine);
        ScheduledAlarm red = alarms.peekNextScheduledAlarm();
        // delivered two minutes early (a changed clock): beyond the 90 s window
        ShadowSystemClock.advanceBy(Duration.ofMillis(red.triggerAtTime - 120000 - ShadowSystem.currentTimeMillis()));
        // 120000 ms early lies outside the 90 s window, so no level change is heard and the same
        // trigger time is set again.
        alarms.fireAlarm(red);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlertLevel.GREEN, manager.getAlertLevel());
        assertTrue(heard.isEmpty());
        assertEquals(at.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);

        // with 0 minutes before, the alarm at the time is red, not yellow
        fireNext();
        assertEquals(List.of(AlertLevel.RED), heard);
        // mode 5 vibrates without sound
        assertFalse(manager.isSoundEnabled());
        assertTrue(manager.isVibrateEnabled());
    }

    @Test
    public void everyDayTimePastTodayRingsTomorrowAndRepeats() {
        Calendar at = now();
        // Thirty minutes ago today, so an every-day alarm must move to tomorrow.
        at.add(Calendar.MINUTE, -30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        alarmAt(at, true, 0, "5");
        manager.addListener(engine);
        at.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(at.getTimeInMillis(), manager.getNextAlarmTime());

        // Firing gives RED, and the next alarm is set one more day ahead.
        fireNext();
        assertEquals(List.of(AlertLevel.RED), heard);
        at.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(at.getTimeInMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void withoutTheExactAlarmPermissionTheSettingIsSwitchedOff() {
        // Revoked before the setting is written, so the manager's scheduling attempt fails.
        shadowOf(app).denyPermissions(Manifest.permission.SCHEDULE_EXACT_ALARM);
        alarmAt(inTwoHours(), false, 0, "5");
        manager.addListener(engine);
        // The default of true shows the manager wrote false itself.
        assertFalse(prefs.getBoolean("prefEnableAlarmClock", true));
        assertEquals(0, manager.getNextAlarmTime());
        assertEquals(null, alarms.peekNextScheduledAlarm());
    }
}
