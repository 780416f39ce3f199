/*
 * Drives the call source of a running RedAlert service by writing rows to a call log provider
 * registered in-process, then reads the level, descriptions, picture and stored LastAlert that the
 * source derives. setUp resets the contact-filter singleton, starts the service, takes its
 * CallManager, registers LogProviderStandIn for the call log authority and calls
 * ContactsStandIn.register. settings grants call log and contacts access and writes the
 * thresholds, and start also attaches the LevelRecorder. Each insert notifies observers, so call
 * idles the main looper before any assertion.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.CallLog;
import app.alert.AlertLevel;
import app.alert.AlertSource;
import app.contactfilter.ContactFilterStorage;
import app.contactfilter.ContactsStandIn;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/** Missed calls in the host's call log reach the call source as RedAlert builds it and the wallpaper shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service reads this same preferences file; tests write thresholds into it and read
     * LastAlert back from it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
    private final LevelRecorder engine = new LevelRecorder();
    private final List<AlertLevel> heard = engine.heard;
    private RedAlert service;
    private CallManager manager;

    @Before
    public void setUp() {
        // Clears ContactFilterStorage's static instance, so a test has no filter storage unless it
        // initializes one itself.
        ReflectionHelpers.setStaticField(ContactFilterStorage.class, "instance", null);
        // the engine's frames wait for the clock, so idling ends while it animates
        ShadowChoreographer.setPaused(true);
        service = Robolectric.setupService(RedAlert.class);
        manager = RedAlert.getCallManager(service);
        // Registered after the service is built; call log queries now reach LogProviderStandIn's
        // in-memory table, using the caller's own selection.
        Robolectric.setupContentProvider(LogProviderStandIn.class, CallLog.AUTHORITY);
        ContactsStandIn.register();
    }

    private void settings(int yellow, int red) {
        // Without both permissions the manager switches prefAlertOnCall off, as
        // missingPermissionsSwitchTheSettingOff checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS);
        prefs.edit().putBoolean("prefAlertOnCall", true).putInt("prefAlarmYellowCall", yellow)
                .putInt("prefAlarmRedCall", red).putBoolean("prefCallsShowName", true).commit();
    }

    private void start(int yellow, int red) {
        settings(yellow, red);
        manager.addListener(engine);
        // Drains the main looper so that nothing queued during setup runs after the first inserted
        // call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void call(long date, String number, String name, int type) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.NEW, 1);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        // The insert notifies observers of the uri, and idling delivers that change to the source
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newMissedCallsRaiseTheWallpaperByCountAndADismissalMovesTheCutoff() {
        // With yellow at 1 this one call would be enough for YELLOW, so the GREEN asserted after
        // start shows that it is treated as already seen.
        call(1000, "555", "Ann", CallLog.Calls.MISSED_TYPE);
        settings(1, 2);
        // LastAlert starts at 0 and is read back as 1, then 2, as new missed calls arrive.
        prefs.edit().putInt("LastAlert", 0).commit();
        ShadowWallpaperEngine.start(service.onCreateEngine(), 400, 700);
        shadowOf(Looper.getMainLooper()).idle();
        // calls logged before the start count as seen
        assertEquals(AlertLevel.GREEN, manager.getAlertState());

        call(2000, "555", "Ann", CallLog.Calls.MISSED_TYPE);
        // One new missed call meets yellow = 1, so LastAlert is 1; the second call meets red = 2,
        // so it becomes 2.
        assertEquals(1, prefs.getInt("LastAlert", -1));
        assertEquals("Ann", manager.describe(true));
        // Without the name flag the description gives the count, singular for one call and plural
        // from two.
        assertEquals("Missed Audio Message", manager.describe(false));
        ImageEntry picture = manager.getSettings();
        // The picture is ContactsStandIn.PHOTO for Ann's number, and its time is the call's DATE
        // of 2000.
        assertEquals(ContactsStandIn.PHOTO, picture.uri);
        assertEquals(AlertSource.CALLS, picture.source);
        assertEquals(2000, picture.timestamp);

        call(3000, "999", null, CallLog.Calls.MISSED_TYPE);
        assertEquals(2, prefs.getInt("LastAlert", -1));
        assertEquals("2 Missed Audio Messages", manager.describe(false));

        // reset acts as the dismissal: afterwards the incoming call leaves the level GREEN, and
        // only the missed call at 5000 reaches yellow = 1.
        manager.reset();
        call(4000, "999", null, CallLog.Calls.INCOMING_TYPE);
        assertEquals(AlertLevel.GREEN, manager.getAlertState());
        call(5000, "999", null, CallLog.Calls.MISSED_TYPE);
        assertEquals(AlertLevel.YELLOW, manager.getAlertState());
    }

    @Test
    public void theCallersFilterLevelRaisesAboveTheCountAndAloneCountsWithoutThresholds() {
        ContactFilterStorage.initialize(app);
        // Raises the filter for 7 / key7 twice; the RED on Ann's call and the silence on Bob's
        // show that this entry matches Ann.
        ContactFilterStorage.waitForInstance().incrementFilter(7, "key7", 0);
        ContactFilterStorage.waitForInstance().incrementFilter(7, "key7", 0);
        // With both thresholds at 0 the count alone raises nothing, so only a filtered caller can
        // change the level.
        start(0, 0);
        call(2000, "999", "Bob", CallLog.Calls.MISSED_TYPE);
        assertEquals(AlertLevel.GREEN, manager.getAlertState());
        call(3000, "555", "Ann", CallLog.Calls.MISSED_TYPE);
        // Bob's earlier call produced no change, so RED is the first and only level heard.
        assertEquals(List.of(AlertLevel.RED), heard);
        // only the filtered caller is counted
        assertEquals("Missed Audio Message", manager.describe(false));

        // with a threshold every new missed call counts, and Ann's level still raises above it
        prefs.edit().putInt("prefAlarmYellowCall", 5).commit();
        // The missed calls at 2000, 3000 and 4000 now count as three, which is still below yellow
        // = 5, and the level stays RED.
        call(4000, "999", "Bob", CallLog.Calls.MISSED_TYPE);
        assertEquals(AlertLevel.RED, manager.getAlertState());
        assertEquals("3 Missed Audio Messages", manager.describe(false));
    }

    @Test
    public void missingPermissionsSwitchTheSettingOff() {
        // No permissions are granted here, unlike in settings, so adding a listener turns the
        // setting off at once.
        prefs.edit().putBoolean("prefAlertOnCall", true).putInt("prefAlarmYellowCall", 1).commit();
        manager.addListener(engine);
        assertFalse(prefs.getBoolean("prefAlertOnCall", true));
        call(2000, "555", "Ann", CallLog.Calls.MISSED_TYPE);
        // The call arrives after the setting went off, so the recorder hears nothing.
        assertTrue(heard.isEmpty());
    }
}
