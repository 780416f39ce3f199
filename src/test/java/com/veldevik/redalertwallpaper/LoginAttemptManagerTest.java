/*
 * Feeds device admin broadcasts to DeviceAdminLoginReceiver and checks the login source of a
 * RedAlert service through LastAlert, the levels heard, descriptions and the setting being
 * switched off. setUp gives every sound a one-second length, records each MediaPlayer created and
 * makes the receiver an active admin. settings writes the thresholds, starts a service and takes
 * its LoginAttemptManager, and start also adds the LevelRecorder. admin delivers one intent and
 * then advances the clock 2 s, and tearDown releases the manager that each test created.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import app.alert.AlertLevel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Failed and good unlocks reach the login source RedAlert builds through the device admin receiver's callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginAttemptManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
    private final LevelRecorder engine = new LevelRecorder();
    private final List<AlertLevel> heard = engine.heard;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final DeviceAdminLoginReceiver receiver = new DeviceAdminLoginReceiver();
    private LoginAttemptManager manager;

    @Before
    public void setUp() {
        // the host plays any sound for one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Keeps every player's shadow, so a test can check that a sound reached playback
        // completion.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Active from the start; the last test removes it to check the start-up path.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, DeviceAdminLoginReceiver.class));
        // the engine's frames wait for the clock, so idling ends while it animates
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void tearDown() {
        // Every test sets manager through settings, so it is not null here.
        manager.release();
    }

    private RedAlert settings(int yellow, int red, boolean dismissOnLogin) {
        prefs.edit().putBoolean("prefAlarmEnableLogin", true).putInt("prefAlarmYellowLogin", yellow)
                .putInt("prefAlarmRedLogin", red).putBoolean("prefDismissOnLogin", dismissOnLogin).commit();
        RedAlert service = Robolectric.setupService(RedAlert.class);
        manager = RedAlert.getLoginAttemptManager(service);
        return service;
    }

    private void start(int yellow, int red, boolean dismissOnLogin) {
        settings(yellow, red, dismissOnLogin);
        manager.addListener(engine);
    }

    private void admin(String action) {
        receiver.onReceive(app, new Intent(action));
        // listeners hear of a change once the error sound has played
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void failedUnlocksTurnTheWallpaperYellowThenRedAndAGoodOneDismisses() {
        // Restores the wallpaper in green, so LastAlert starts at 0.
        prefs.edit().putInt("LastAlert", 0).commit();
        // With yellow 2, red 3 and dismiss on, one failure stays green, two give yellow (LastAlert
        // 1) and three give red (LastAlert 2).
        ShadowWallpaperEngine.start(settings(2, 3, true).onCreateEngine(), 400, 700);
        admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        // One failure is below yellow = 2, so LastAlert stays 0.
        assertEquals(0, prefs.getInt("LastAlert", -1));
        // the error sound plays on every failure
        assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED));
        admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        assertEquals(1, prefs.getInt("LastAlert", -1));
        admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        assertEquals(2, prefs.getInt("LastAlert", -1));
        assertEquals(AlertLevel.RED, manager.getLevel());
        assertEquals("Unauthorized Access", manager.describe(false));

        // With dismiss on, a good unlock sets LastAlert back to 0 and leaves no description.
        admin(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED);
        assertEquals(0, prefs.getInt("LastAlert", -1));
        assertNull(manager.describe(false));
    }

    @Test
    public void aGoodUnlockRestartsTheCountRedAtOrBelowYellowLeavesOnlyRedAndStaysWithoutDismiss() {
        // Red 2 is at or below yellow 3.
        start(3, 2, false);
        admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        // The success restarts the count, so the next failure counts as the first and nothing is
        // heard.
        admin(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED);
        admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        assertTrue(heard.isEmpty());
        admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        // The two failures since the success meet red = 2 directly, and yellow is never announced,
        // so RED is the only level heard.
        admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        assertEquals(List.of(AlertLevel.RED), heard);

        // With dismiss off, a good unlock leaves RED in place.
        admin(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED);
        assertEquals(AlertLevel.RED, manager.getLevel());
    }

    @Test
    public void withoutTheDeviceAdminTheSettingIsSwitchedOffAndFailuresAreIgnored() {
        start(1, 2, true);
        // Disabling the admin switches the setting off at once.
        admin(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        assertFalse(prefs.getBoolean("prefAlarmEnableLogin", true));
        // Failures after that raise nothing.
        admin(DeviceAdminReceiver.ACTION_PASSWORD_FAILED);
        assertTrue(heard.isEmpty());

        // an admin found inactive at start clears the setting as well
        manager.release();
        // Removed after release, so the next start finds no active admin.
        app.getSystemService(DevicePolicyManager.class).removeActiveAdmin(new ComponentName(app, DeviceAdminLoginReceiver.class));
        start(1, 2, true);
        // The check at start clears the setting without any broadcast.
        assertFalse(prefs.getBoolean("prefAlarmEnableLogin", true));
    }
}
