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
import android.provider.Telephony;
import android.service.wallpaper.WallpaperService;
import app.alert.AlertLevel;
import app.alert.AlertSource;
import app.contactfilter.ContactFilterStorage;
import app.contactfilter.ContactsStandIn;
import java.time.Duration;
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

/** Unread messages in the host's SMS inbox reach the message source as RedAlert builds it and the wallpaper shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
    private final LevelRecorder engine = new LevelRecorder();
    private final List<AlertLevel> heard = engine.heard;
    private RedAlert service;
    private MessageManager manager;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(ContactFilterStorage.class, "instance", null);
        // the engine's frames wait for the clock, so idling ends while it animates
        ShadowChoreographer.setPaused(true);
        service = Robolectric.setupService(RedAlert.class);
        manager = RedAlert.getMessageManager(service);
        Robolectric.setupContentProvider(LogProviderStandIn.class, "sms");
        ContactsStandIn.register();
    }

    private void settings(int yellow, int red) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
        prefs.edit().putBoolean("prefAlertOnMessage", true).putInt("prefAlarmYellowMessage", yellow)
                .putInt("prefAlarmRedMessage", red).putBoolean("prefMessagesShowName", true).commit();
    }

    private void start(int yellow, int red) {
        settings(yellow, red);
        manager.addListener(engine);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sms(long date, String address) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.DATE, date);
        values.put(Telephony.Sms.ADDRESS, address);
        values.put(Telephony.Sms.READ, 0);
        app.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void newUnreadMessagesRaiseTheWallpaperByCountAfterTheProviderSettles() {
        sms(1000, "555");
        settings(1, 2);
        prefs.edit().putInt("LastAlert", 0).commit();
        WallpaperService.Engine wallpaper = service.onCreateEngine();
        ShadowWallpaperEngine.start(wallpaper, 400, 700);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlertLevel.GREEN, manager.getAlertLevel());

        sms(2000, "555");
        later(400);
        sms(3000, "999");
        later(400);
        // each change puts the re-read off by 500 ms
        assertEquals(0, prefs.getInt("LastAlert", -1));
        later(100);
        assertEquals(2, prefs.getInt("LastAlert", -1));
        assertEquals("Ann", manager.describe(true));
        assertEquals("2 Unread Messages", manager.describe(false));
        ImageEntry picture = manager.getSettings();
        assertEquals(ContactsStandIn.PHOTO, picture.uri);
        assertEquals(AlertSource.SMS, picture.source);

        // read elsewhere without a change notice: seen when the wallpaper shows again
        ContentValues read = new ContentValues();
        read.put(Telephony.Sms.READ, 1);
        app.getContentResolver().update(Telephony.Sms.Inbox.CONTENT_URI, read, null, null);
        ShadowWallpaperEngine.setVisible(wallpaper, false);
        ShadowWallpaperEngine.setVisible(wallpaper, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, prefs.getInt("LastAlert", -1));
    }

    @Test
    public void aDismissalMovesTheCutoffAndTheSmsFilterLevelCounts() {
        ContactFilterStorage.initialize(app);
        ContactFilterStorage.waitForInstance().incrementFilter(7, "key7", 1);
        // Ann's red level for calls is not hers for messages
        ContactFilterStorage.waitForInstance().incrementFilter(7, "key7", 0);
        ContactFilterStorage.waitForInstance().incrementFilter(7, "key7", 0);
        start(0, 0);
        sms(2000, "999");
        later(500);
        assertEquals(AlertLevel.GREEN, manager.getAlertLevel());
        sms(3000, "555");
        later(500);
        assertEquals(List.of(AlertLevel.YELLOW), heard);
        assertEquals("Unread Message", manager.describe(false));

        manager.reset();
        sms(4000, "999");
        later(500);
        assertEquals(AlertLevel.GREEN, manager.getAlertLevel());
        sms(5000, "555");
        later(500);
        assertEquals(AlertLevel.YELLOW, manager.getAlertLevel());
    }

    @Test
    public void missingPermissionsSwitchTheSettingOff() {
        prefs.edit().putBoolean("prefAlertOnMessage", true).putInt("prefAlarmYellowMessage", 1).commit();
        manager.addListener(engine);
        assertFalse(prefs.getBoolean("prefAlertOnMessage", true));
        sms(2000, "555");
        later(500);
        assertTrue(heard.isEmpty());
    }
}
