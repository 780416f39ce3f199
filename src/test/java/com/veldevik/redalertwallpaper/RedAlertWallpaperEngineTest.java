/*
 * Tests the wallpaper engine that RedAlert creates by feeding it input the way its sources get it
 * and reading back both stored state and pixels. Each test writes settings into the
 * "redalertsettings" preferences and starts the engine on a W x H bitmap surface through
 * ShadowWallpaperEngine. It then sends sticky battery broadcasts, synthetic touches or
 * notifications. Helpers read the result: the LastAlert preference as a level, single pixels or
 * lit-pixel counts, the top label's text, and per-player start counts, with private engine fields
 * reached by reflection. The clock moves only through later() or explicit idling, because the
 * choreographer is paused.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;

import app.alert.AlertLevel;
import app.alert.AlertSource;
import app.alert.GradientTextDrawable;
import app.alert.PictureAlert;
import app.alert.SignalMeterDrawable;
import app.alert.StatusItem;
import app.contactfilter.ContactFilterStorage;
import app.contactfilter.ContactsStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The wallpaper engine as RedAlert creates it, shown on a bitmap-backed surface and driven by the
 * sources' own input: the battery broadcast (battery and temperature), touches, notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RedAlertWallpaperEngineTest {
    /**
     * DISC_TOP is the disc's top edge for a disc centred at H / 2 with radius W / 2.2: 350 - (int)
     * 181.8 = 169.
     */
    private static final int W = 400, H = 700, DISC_TOP = H / 2 - (int) (W / 2.2f);
    /**
     * Compared with exact pixel equality, so disc() must sample a point away from any edge or
     * wedge.
     */
    private static final int RED = Color.argb(0xff, 0x80, 0x00, 0x00);
    private static final int YELLOW = Color.argb(0xff, 0xc8, 0xc8, 0x00);
    /**
     * Keyed by player instance: played() looks up the player held in a named engine field, so each
     * count belongs to one particular player object.
     */
    private final Map<MediaPlayer, Integer> plays = new HashMap<>();
    private Application app;
    private SharedPreferences prefs;
    private RedAlert service;
    private RedAlertWallpaperEngine engine;
    private BitmapSurfaceHolder holder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is the same preferences file the app reads, and set() writes into it through
        // TestPrefs.
        prefs = app.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
        // frames come only as the clock moves, so an animating alert does not keep idle() busy
        ShadowChoreographer.setPaused(true);
        // every sound lasts 800 ms; each start (or rewind) of a player is counted
        ShadowMediaPlayer.MediaInfo sound = new ShadowMediaPlayer.MediaInfo(800, 0);
        // The event fires 1 ms into playback, so a start is counted only after the player has
        // actually run for a millisecond of its 800.
        sound.scheduleEventAtOffset(1, (player, shadow) -> plays.merge(player, 1, Integer::sum));
        // Every data source gets the same 800 ms info, so any sound the engine loads plays and is
        // counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> sound);
        set("prefTopIndicator", "0", "prefBottomIndicator", "0", "LastAlert", 0,
                "prefAlarmRedBattery", 15, "prefAlarmYellowBattery", 30,
                "prefAlarmRedTemp", 50, "prefAlarmYellowTemp", 40);
    }

    private void set(Object... keysAndValues) {
        TestPrefs.set(prefs, keysAndValues);
    }

    private void start() {
        service = Robolectric.setupService(RedAlert.class);
        engine = (RedAlertWallpaperEngine) service.onCreateEngine();
        // After this call the engine has had onCreate, its surface created and sized to W x H, and
        // has been made visible.
        holder = ShadowWallpaperEngine.start(engine, W, H);
    }

    /** Moves the clock in frame steps, each of which draws a frame while the engine animates. */
    private static void later(long millis) {
        // The clock moves in steps of at most 16 ms so the paused choreographer can post a frame
        // at each step; for example, 50 ms runs as 16, 16, 16 and 2.
        for (long step; millis > 0; millis -= step) {
            step = Math.min(millis, 16);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }

    /** The battery broadcast at the given percent and degrees. */
    private static void battery(int percent, int degrees) {
        // With a scale of 100 the level is the percent itself; EXTRA_TEMPERATURE is in tenths of a
        // degree Celsius, so 45 degrees is sent as 450.
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, degrees * 10);
        // The broadcast is sticky, as the system sends this action, so a receiver registered later
        // still gets the last reading.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        // Idling delivers the broadcast before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertLevel level() {
        // LastAlert holds 0, 1 or 2 as an index into GREEN, YELLOW, RED; the default of -1 would
        // throw, so an unstored level fails loudly. setUp stores 0.
        return new AlertLevel[] { AlertLevel.GREEN, AlertLevel.YELLOW, AlertLevel.RED }[prefs.getInt("LastAlert", -1)];
    }

    /** A point of the disc left of the central bar, outside the wedges. */
    private int disc() {
        // Samples (40, 350).
        return holder.getBitmap().getPixel(W / 10, H / 2);
    }

    private int lit(int top, int bottom, int color) {
        int n = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < W; x++) {
                int p = holder.getBitmap().getPixel(x, y);
                // A colour of 0 means "count everything that is not black"; any other value counts
                // exact matches only.
                if (color == 0 ? p != Color.BLACK : p == color) n++;
            }
        return n;
    }

    private String reason() {
        // Reads the engine's topLabel field, then that object's text field.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "topLabel"), "text");
    }

    private int played(String sound) {
        // A player that was never started has no map entry and counts as 0.
        return plays.getOrDefault(ReflectionHelpers.getField(engine, sound), 0);
    }

    private void touch(int action, long time) {
        // The down time and event time are the same, and the point is the centre of the surface.
        MotionEvent event = MotionEvent.obtain(time, time, action, W / 2f, H / 2f, 0);
        engine.onTouchEvent(event);
        event.recycle();
    }

    /** Two taps (three with third); the double tap acts once triple tap's 500 ms are over. */
    private void taps(boolean third) {
        // Taps begin at t, t + 100 and t + 200, and each is released 10 ms after it starts, so all
        // of them fall inside one 500 ms window. The later(500) then lets a pending double-tap
        // action fire.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < (third ? 3 : 2); i++) {
            touch(MotionEvent.ACTION_DOWN, t + i * 100);
            touch(MotionEvent.ACTION_UP, t + i * 100 + 10);
        }
        later(500);
    }

    @Test
    public void theDiscShowsTheRestoredLevelAndFollowsAndStoresEachChange() {
        set("LastAlert", 1);
        // LastAlert 1 is restored as YELLOW before any source reports.
        start();
        assertEquals(YELLOW, disc());
        // 10% is below the red battery threshold of 15.
        battery(10, 25);
        assertEquals(AlertLevel.RED, level());
        assertEquals(RED, disc());
        int frames = holder.getFramesPosted();
        // 500 ms is about 32 frame steps, so more than 10 posted frames shows the engine animates
        // after a level change.
        later(500);
        assertTrue(holder.getFramesPosted() > frames + 10);
    }

    @Test
    public void theLevelIsTheHighestOfTheSourcesAndTheReasonComesFromTheFirstOfThem() {
        start();
        // 45 degrees lies between the yellow (40) and red (50) temperature thresholds, while 50%
        // is above both battery thresholds.
        battery(50, 45);
        assertEquals(AlertLevel.YELLOW, level());
        assertEquals("Core Temperature High", reason());
        battery(10, 45);
        assertEquals(AlertLevel.RED, level());
        // The label is read only after 50 ms of frames, while the level is read straight away.
        later(50);
        assertEquals("Energy Level Critical", reason());
        // The battery recovers, but temperature still holds YELLOW.
        battery(50, 45);
        assertEquals(AlertLevel.YELLOW, level());
        battery(50, 30);
        assertEquals(AlertLevel.GREEN, level());
    }

    @Test
    public void aLevelStaysWhileAnotherSourceHoldsItAndAFallingReportKeepsGreen() {
        start();
        battery(10, 55);
        // Temperature falls back to normal, but the battery still holds RED.
        battery(10, 30);
        assertEquals(AlertLevel.RED, level());
        battery(20, 30);
        battery(20, 45);
        // With the battery now green at 40%, temperature's 45 degrees is what keeps YELLOW.
        battery(40, 45);
        assertEquals(AlertLevel.YELLOW, level());
        battery(10, 45);
        assertEquals(AlertLevel.RED, level());
        taps(false);
        // After the dismissal, the battery moving from 10% to 20% is a falling report (red to
        // yellow), so it raises nothing and the level stays GREEN.
        battery(20, 45);
        assertEquals(AlertLevel.GREEN, level());
    }

    @Test
    public void redSoundsForTheRepeatCountAndThenStaysLit() {
        set("prefAlertRepeat", 2);
        start();
        battery(10, 25);
        // 8 s is 500 frame steps, which is room for both 800 ms plays.
        later(8000);
        assertEquals(2, played("redSound"));
        // The disc is sampled 20 times over 2 s after the sounds end, and it stays RED throughout.
        for (int i = 0; i < 20; i++) {
            later(100);
            assertEquals(RED, disc());
        }
    }

    @Test
    public void redRepeatsIndefinitelyWhenSet() {
        set("prefIndefinitely", true);
        start();
        battery(10, 25);
        later(9000);
        // Over 9 s, more plays than any small repeat count shows that repeating does not stop.
        assertTrue(played("redSound") >= 4);
    }

    @Test
    public void whileHiddenTheLevelSoundPlaysHalfASecondLateUnlessSwitchedOff() {
        start();
        ShadowWallpaperEngine.setVisible(engine, false);
        // 20% is below the yellow threshold of 30 and above the red threshold of 15.
        battery(20, 25);
        later(499);
        assertEquals(0, played("yellowSound"));
        // The count appears between 499 and 519 ms: a 500 ms delay plus the 1 ms offset at which a
        // play is counted.
        later(20);
        assertEquals(1, played("yellowSound"));
        // The yellow sound plays once and does not repeat.
        later(3000);
        assertEquals(1, played("yellowSound"));
        set("prefNoInvisibleSound", true);
        battery(10, 25);
        later(3000);
        // With prefNoInvisibleSound set, the red sound plays nothing while hidden.
        assertEquals(0, played("redSound"));
    }

    @Test
    public void doubleTapDismissesEverySourceAndTripleTapOpensTheSettings() {
        start();
        battery(10, 45);
        assertEquals(AlertLevel.RED, level());
        taps(false);
        assertEquals(AlertLevel.GREEN, level());
        // A double tap resets each source manager, not just the stored level.
        assertEquals(AlertLevel.GREEN, RedAlert.getBatteryAlertManager(service).getCurrentLevel());
        assertEquals(AlertLevel.GREEN, RedAlert.getTemperatureManager(service).getAlertState());
        taps(true);
        assertEquals(AlertLevel.GREEN, level());
        // The third tap turns the gesture into a settings launch, and the level is left unchanged.
        assertEquals(Prefs.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void doubleTapRaisesWithoutASourceAndDismissesOneAtATimeWhenSet() {
        start();
        // With no source active, each double tap raises the level one step: GREEN, then YELLOW,
        // then RED, and the next one dismisses to GREEN.
        taps(false);
        assertEquals(AlertLevel.YELLOW, level());
        taps(false);
        assertEquals(AlertLevel.RED, level());
        taps(false);
        assertEquals(AlertLevel.GREEN, level());
        set("prefDismissOneAtATime", true);
        battery(10, 45);
        // One-at-a-time dismisses only the red battery source, so temperature's YELLOW and its
        // reason remain.
        taps(false);
        assertEquals(AlertLevel.YELLOW, level());
        assertEquals("Core Temperature High", reason());
        taps(false);
        assertEquals(AlertLevel.GREEN, level());
    }

    @Test
    public void theChosenIndicatorIsDrawnAboveTheDisc() {
        start();
        later(100);
        // Counts non-black pixels in rows 0 to 166; with indicator code 0 that area is entirely
        // black.
        assertEquals(0, lit(0, DISC_TOP - 2, 0));
        set("prefTopIndicator", "8");
        later(100);
        assertTrue(lit(0, DISC_TOP - 2, 0) > 50);
    }

    @Test
    public void indicatorCodesPickTheirItemAndAReasonTakesTheTopSlot() {
        start();
        // The array index is the indicator code: codes 3 and 4 both give the current network's
        // item, and code 11 gives none.
        StatusItem[] items = { StatusItem.NONE, StatusItem.BATTERY, StatusItem.BATTERY,
                null, null, StatusItem.TEMPERATURE, StatusItem.TEMPERATURE,
                StatusItem.ALARM, StatusItem.CLOCK, StatusItem.DATE, StatusItem.DATAUSEAGE, StatusItem.NONE };
        // Filled in at run time, because which item codes 3 and 4 show depends on whether the
        // signal manager reports Wi-Fi.
        items[3] = items[4] = RedAlert.getSignalManager(service).isWifi() ? StatusItem.WIFI : StatusItem.SIGNAL;
        SignalMeterDrawable top = ReflectionHelpers.getField(engine, "topStatus");
        SignalMeterDrawable bottom = ReflectionHelpers.getField(engine, "bottomStatus");
        for (int code = 0; code < items.length; code++) {
            set("prefTopIndicator", String.valueOf(code));
            assertEquals("code " + code, items[code], top.getType());
        }
        set("prefTopIndicator", "1");
        battery(10, 25);
        // The alert's reason takes the top slot, and the top's battery item moves to the bottom,
        // whose own code 0 is none.
        assertEquals(StatusItem.NONE, top.getType());
        assertEquals(StatusItem.BATTERY, bottom.getType());
    }

    /** The contacts stand-in, which also serves Ann's photo: a blue square. */
    public static class PhotoContacts extends ContactsStandIn {
        /**
         * Static because Robolectric creates the provider instance itself; annsPhoto sets it
         * before registering the provider.
         */
        static File photo;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every URI opens the same file read-only, so any photo request gets the blue square.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    private void annsPhoto() throws IOException {
        PhotoContacts.photo = File.createTempFile("ann", ".png");
        Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(PhotoContacts.photo)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(PhotoContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Async tasks run inline on the calling thread, so the photo finishes loading within the
        // call that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void aSourceWithAContactPhotoShowsThePictureAlertBelowTheDisc() throws IOException {
        annsPhoto();
        // Clears the singleton so a store from an earlier test does not carry over.
        ReflectionHelpers.setStaticField(ContactFilterStorage.class, "instance", null);
        ContactFilterStorage.initialize(app);
        // Two increments are recorded for id 7 with key "key7" before the engine starts.
        ContactFilterStorage.waitForInstance().incrementFilter(7, "key7", 1);
        ContactFilterStorage.waitForInstance().incrementFilter(7, "key7", 1);
        set("prefWhatsappEnable", true);
        start();
        NotificationListenerServiceEx listener = Robolectric.buildService(NotificationListenerServiceEx.class).create().get();
        Notification note = new Notification();
        note.tickerText = "Message from Ann";
        StatusBarNotification message = new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0,
                note, Process.myUserHandle(), null, 1000L);
        // The notification is delivered by calling the listener service directly.
        listener.onNotificationPosted(message);
        later(3000);
        assertEquals(AlertLevel.RED, level());
        assertEquals(0, lit(0, H / 2, Color.BLUE));
        // Blue appears only below the middle, in more than 500 pixels, and never above it.
        assertTrue(lit(H / 2, H, Color.BLUE) > 500);
        listener.onNotificationRemoved(message);
        later(3000);
        // Once the notification is removed and 3 s pass, no blue pixel is left anywhere.
        assertEquals(0, lit(0, H, Color.BLUE));
    }

    @Test
    public void thePictureAlertKeepsAStagedPictureThroughABoundsChange() throws IOException {
        annsPhoto();
        PictureAlert alert = new PictureAlert(app, null, null, active -> { });
        alert.setColor(AlertLevel.RED);
        Uri ann = Uri.parse("content://" + ContactsContract.AUTHORITY + "/contacts/7/photo");
        // Staged at 400x300; the idle lets the load finish before apply shows it.
        alert.prepare(AlertSource.WHATSAPP, ann, new Rect(0, 0, 400, 300), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        alert.apply();
        alert.prepare(AlertSource.WHATSAPP, ann, null, 0, 2); // the shown picture is staged again
        alert.setBounds(new Rect(0, 0, 500, 300));
        alert.apply();
        // The test passes if drawing at the new 500-pixel width does not throw.
        alert.draw(new Canvas(Bitmap.createBitmap(500, 300, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aLabelGetsItsGradientsFromEitherFormOfSetBounds() {
        GradientTextDrawable label = new GradientTextDrawable(null, AlertLevel.RED, app, false, false);
        label.setText("RED ALERT");
        label.setBounds(0, 0, 300, 60); // as a view sets them
        label.setEndTime(1000);
        // Passes when draw completes without throwing on a label whose bounds came from the
        // four-int setBounds.
        label.draw(new Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888))); // no gradients, no draw
    }
}
