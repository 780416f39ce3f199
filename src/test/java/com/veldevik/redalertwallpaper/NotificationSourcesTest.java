package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.widget.RemoteViews;

import app.alert.AlertLevel;
import app.alert.AlertProviderListener;
import app.alert.AlertSource;
import app.alert.AlertProvider;
import app.contactfilter.ContactFilterStorage;
import app.contactfilter.ContactsStandIn;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Notifications posted to the listener service reach the alert sources the way RedAlert joins
 * them: connector first, each manager built on it, the engine listening to each manager.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSourcesTest {
    private Application app;
    private SharedPreferences prefs;
    private NotificationConnector connector;
    private ServiceController<NotificationListenerServiceEx> serviceController;
    private NotificationListenerServiceEx service;
    private AlertLevel heard;
    private Uri heardPhoto;
    private final AlertProviderListener engine = new AlertProviderListener() {
        public void onAlertLevelChanged(AlertLevel level, boolean falling, AlertProvider source) {
            heard = level;
        }

        public void onAlertUpdated(Uri photoUri, AlertSource type, AlertProvider source, long time, int count) {
            heardPhoto = photoUri;
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
        ReflectionHelpers.setStaticField(ContactFilterStorage.class, "instance", null);
        connector = new NotificationConnector(app);
        serviceController = Robolectric.buildService(NotificationListenerServiceEx.class).create();
        service = serviceController.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Notification note(String title, String ticker) {
        Notification n = new Notification();
        if (title != null) n.extras.putString(Notification.EXTRA_TITLE, title);
        n.tickerText = ticker;
        return n;
    }

    private static StatusBarNotification sbn(String pkg, int id, String tag, String group, Notification n) {
        return new StatusBarNotification(pkg, pkg, id, tag, 0, 0, n, Process.myUserHandle(), group, 1000L);
    }

    private void post(StatusBarNotification sbn) {
        service.onNotificationPosted(sbn);
        idle();
    }

    private void remove(StatusBarNotification sbn) {
        service.onNotificationRemoved(sbn);
        idle();
    }

    private void set(Object... keysAndValues) {
        TestPrefs.set(prefs, keysAndValues);
    }

    /** Contacts with Ann (id 7) at the given level for a data type of the contact filter. */
    private static void annFiltered(int dataType, int level) {
        ContactsStandIn.register();
        ContactFilterStorage.initialize(RuntimeEnvironment.getApplication());
        for (int i = 0; i < level; i++) ContactFilterStorage.waitForInstance().incrementFilter(7, "key7", dataType);
    }

    @Test
    public void theConnectorWritesWhetherTheServiceRuns() {
        assertTrue(prefs.getBoolean("NotificationListenerServiceRunning", false));
        serviceController.destroy();
        idle();
        assertFalse(prefs.getBoolean("NotificationListenerServiceRunning", true));
    }

    @Test
    public void theServiceStartsBelowAndroid13WithWhatTheManifestRequests() throws Exception {
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            Robolectric.buildService(NotificationListenerServiceEx.class).create();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    @Config(shadows = ShadowWallpaperEngine.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theWallpaperAsRedAlertBuildsItFollowsASourceUpAndBackDown() {
        set("LastAlert", 0, "prefTelegramEnable", true);
        RedAlert redAlert = Robolectric.setupService(RedAlert.class);
        ShadowWallpaperEngine.start(redAlert.onCreateEngine(), 400, 700);
        StatusBarNotification message = sbn("org.telegram.messenger", 1, null, null, telegram("Ann"));
        post(message);
        assertEquals(1, prefs.getInt("LastAlert", -1));
        remove(message);
        later(1000);
        assertEquals(0, prefs.getInt("LastAlert", -1));
    }

    @Test
    public void skypeMissedCallRaisesItsLevelWithTheCallerAndRemovalClearsIt() {
        set("prefAlertSkypeMissedCall", "2");
        SkypeAlertManager skype = new SkypeAlertManager(app, connector);
        skype.addListener(engine);
        StatusBarNotification call = sbn("com.skype.raider", 5, null, null, note(null, "Anna:\nMissed call"));
        post(call);
        assertEquals(AlertLevel.RED, heard);
        assertEquals("Anna", skype.describe(true));
        remove(call);
        assertEquals(AlertLevel.GREEN, skype.getAlertLevel());
        assertEquals(AlertLevel.GREEN, heard);
    }

    @Test
    public void whatsappCountsMessagesUpToItsThresholdsAndRemovalClears() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        set("prefWhatsappEnable", true, "prefAlarmYellowWhatsapp", 2, "prefAlarmRedWhatsapp", 3);
        WhatsappAlertManager whatsapp = new WhatsappAlertManager(app, connector);
        whatsapp.addListener(engine);
        StatusBarNotification message = sbn("com.whatsapp", 1, null, null, note(null, "Message from Bob"));
        post(message);
        assertEquals(AlertLevel.GREEN, whatsapp.getAlertLevel());
        post(message);
        assertEquals(AlertLevel.YELLOW, heard);
        post(message);
        assertEquals(AlertLevel.RED, heard);
        assertEquals("Bob", whatsapp.describe(true));
        remove(message);
        assertEquals(AlertLevel.GREEN, heard);
    }

    @Test
    public void whatsappForgetsADismissedMessageBelowTheThresholds() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        set("prefWhatsappEnable", true, "prefAlarmYellowWhatsapp", 2);
        WhatsappAlertManager whatsapp = new WhatsappAlertManager(app, connector);
        whatsapp.addListener(engine);
        StatusBarNotification message = sbn("com.whatsapp", 1, null, null, note(null, "Message from Bob"));
        post(message);
        remove(message);
        post(message);
        assertEquals(AlertLevel.GREEN, whatsapp.getAlertLevel());
    }

    @Test
    public void whatsappSkipsAGroupMessageWithoutASender() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        set("prefWhatsappEnable", true, "prefAlarmYellowWhatsapp", 1);
        WhatsappAlertManager whatsapp = new WhatsappAlertManager(app, connector);
        whatsapp.addListener(engine);
        post(sbn("com.whatsapp", 1, null, null, note(null, "Message from @Team")));
        assertEquals(AlertLevel.GREEN, whatsapp.getAlertLevel());
    }

    @Test
    public void aContactFilterLevelBeatsTheCountAndBringsThePhoto() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        annFiltered(1, 2);
        set("prefWhatsappEnable", true, "prefAlarmYellowWhatsapp", 5);
        WhatsappAlertManager whatsapp = new WhatsappAlertManager(app, connector);
        whatsapp.addListener(engine);
        post(sbn("com.whatsapp", 1, null, null, note(null, "Message from Ann")));
        assertEquals(AlertLevel.RED, heard);
        assertEquals(ContactsStandIn.PHOTO, whatsapp.getSettings().uri);
    }

    @Test
    public void kikReadsTheCountFromTheContentViewAndADismissalReturnsToGreen() {
        set("prefKikEnable", true);
        KikAlertManager kik = new KikAlertManager(app, connector);
        kik.addListener(engine);
        Notification n = note(null, null);
        n.contentView = new RemoteViews(app.getPackageName(), 0);
        n.contentView.setTextViewText(android.R.id.title, "3 new messages");
        StatusBarNotification message = sbn("kik.android", 1, null, null, n);
        post(message);
        assertEquals(AlertLevel.RED, heard);
        assertEquals("3 New Kik Transmissions", kik.describe(true));
        remove(message);
        assertEquals(AlertLevel.RED, kik.getAlertLevel());
        later(1000);
        assertEquals(AlertLevel.GREEN, heard);
    }

    @Test
    public void snapchatCountsChatsFromItsSendersAndADismissalReturnsToGreen() {
        set("prefSnapchatEnable", true);
        SnapchatAlertManager snapchat = new SnapchatAlertManager(app, connector);
        snapchat.addListener(engine);
        StatusBarNotification chat = sbn("com.snapchat.android", 1, null, "chat~ann", note("Ann", null));
        post(chat);
        assertEquals(AlertLevel.YELLOW, heard);
        assertEquals("Ann", snapchat.describe(true));
        post(chat);
        assertEquals(AlertLevel.RED, heard);
        remove(chat);
        later(1000);
        assertEquals(AlertLevel.GREEN, heard);
    }

    private static Notification telegram(String sender) {
        Notification n = note(sender, null);
        n.category = "msg";
        n.actions = new Notification.Action[] { new Notification.Action.Builder(null, "Reply", null)
                .setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY).build() };
        return n;
    }

    @Test
    public void telegramPassesOnlyIncludedAndNotExcludedSenders() {
        set("prefTelegramEnable", true, "prefTelegramIncludeFilter", "Mom work", "prefTelegramExcludeFilter", "spam");
        TelegramAlertManager telegram = new TelegramAlertManager(app, connector);
        telegram.addListener(engine);
        post(sbn("org.telegram.messenger", 1, null, null, telegram("Dad")));
        post(sbn("org.telegram.messenger", 2, null, null, telegram("Work Spam")));
        assertEquals(AlertLevel.GREEN, telegram.getAlertLevel());
        StatusBarNotification work = sbn("org.telegram.messenger", 3, null, null, telegram("Work Chat"));
        post(work);
        assertEquals(AlertLevel.YELLOW, heard);
        assertEquals("Work Chat", telegram.describe(true));
        remove(work);
        later(1000);
        assertEquals(AlertLevel.GREEN, heard);
    }

    @Test
    public void viberCountsMessagesAndCallsApartAndTheHigherWins() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        annFiltered(1, 1);
        set("prefViberEnable", true, "prefAlarmRedViberCall", 1);
        ViberAlertManager viber = new ViberAlertManager(app, connector);
        viber.addListener(engine);
        StatusBarNotification message = sbn("com.viber.voip", 1, "message", null, note(null, "Ann: hello"));
        post(message);
        assertEquals(AlertLevel.YELLOW, heard);
        assertEquals(ContactsStandIn.PHOTO, viber.getSettings().uri);
        StatusBarNotification call = sbn("com.viber.voip", 2, "missed_call", null, note(null, "+4930123\nMissed call"));
        post(call);
        assertEquals(AlertLevel.RED, heard);
        assertEquals("Missed Viber Call", viber.describe(true));
        remove(call);
        later(1200);
        assertEquals(AlertLevel.YELLOW, heard);
        remove(message);
        later(800);
        assertEquals(AlertLevel.GREEN, heard);
    }

    @Test
    public void catchAllTakesWhatNoOtherSourceTookFilteredOnPackageOrTitle() {
        set("prefAlertSkypeMessages", "1", "prefCatchAllNotificationEnable", true,
                "prefCatchAllNotificationIncludeFilter", "mail", "prefCatchAllNotificationExcludeFilter", "spam");
        new SkypeAlertManager(app, connector).addListener(engine);
        CatchAllNotificationAlertManager catchAll = new CatchAllNotificationAlertManager(app, connector);
        catchAll.addListener(engine);
        post(sbn("com.skype.raider", 7, null, null, note("Mail", "3 new mails")));
        post(sbn("com.example.chat", 1, null, null, note("Hi", null)));
        Notification ongoing = note("Mail sync", null);
        ongoing.flags = Notification.FLAG_ONGOING_EVENT;
        post(sbn("com.example.mail", 2, null, null, ongoing));
        post(sbn("com.example.mail", 3, null, null, note("Spam offer", null)));
        assertEquals(AlertLevel.GREEN, catchAll.getAlertLevel());
        StatusBarNotification mail = sbn("com.example.mail", 4, null, null, note("Inbox", null));
        post(mail);
        assertEquals(AlertLevel.YELLOW, heard);
        assertEquals("Inbox", catchAll.describe(true));
        remove(mail);
        later(1000);
        assertEquals(AlertLevel.GREEN, heard);
    }

    @Test
    public void catchAllCountsAnUntitledNotification() {
        set("prefCatchAllNotificationEnable", true);
        CatchAllNotificationAlertManager catchAll = new CatchAllNotificationAlertManager(app, connector);
        catchAll.addListener(engine);
        post(sbn("com.example.sync", 1, null, null, note(null, "3 files synced")));
        assertEquals(AlertLevel.YELLOW, heard);
    }

    @Test
    public void catchAllReadsAStyledTitle() {
        set("prefCatchAllNotificationEnable", true);
        CatchAllNotificationAlertManager catchAll = new CatchAllNotificationAlertManager(app, connector);
        catchAll.addListener(engine);
        Notification n = note(null, null);
        n.extras.putCharSequence(Notification.EXTRA_TITLE, new SpannableString("Inbox"));
        post(sbn("com.example.mail", 1, null, null, n));
        assertEquals("Inbox", catchAll.describe(true));
    }

    @Test
    public void catchAllExcludeFilterWithALeadingSpaceStillPassesOtherTitles() {
        set("prefCatchAllNotificationEnable", true, "prefCatchAllNotificationExcludeFilter", " spam");
        CatchAllNotificationAlertManager catchAll = new CatchAllNotificationAlertManager(app, connector);
        catchAll.addListener(engine);
        post(sbn("com.example.mail", 1, null, null, note("Inbox", null)));
        assertEquals(AlertLevel.YELLOW, catchAll.getAlertLevel());
    }

    @Test
    public void catchAllRemovalsPassTheSameTitleFilters() {
        set("prefCatchAllNotificationEnable", true, "prefCatchAllNotificationIncludeFilter", "urgent invoice",
                "prefCatchAllNotificationExcludeFilter", "promo");
        CatchAllNotificationAlertManager catchAll = new CatchAllNotificationAlertManager(app, connector);
        catchAll.addListener(engine);
        StatusBarNotification urgent = sbn("com.example.ops", 1, null, null, note("Urgent: disk full", null));
        post(urgent);
        remove(urgent);
        later(1000);
        assertEquals(AlertLevel.GREEN, heard);
        post(sbn("com.example.bills", 2, null, null, note("Invoice due", null)));
        remove(sbn("com.example.shop", 3, null, null, note("Invoice promo", null)));
        later(1000);
        assertEquals(AlertLevel.YELLOW, heard);
    }

    @Test
    public void aWallpaperDismissalCancelsTheOriginalNotificationWhenAsked() {
        set("prefTelegramEnable", true, "prefTelegramDismissNotifications", true);
        TelegramAlertManager telegram = new TelegramAlertManager(app, connector);
        telegram.addListener(engine);
        StatusBarNotification message = sbn("org.telegram.messenger", 1, null, null, telegram("Ann"));
        shadowOf(service).addActiveNotification(message);
        post(message);
        telegram.reset();
        idle();
        assertEquals(0, service.getActiveNotifications().length);
    }
}
