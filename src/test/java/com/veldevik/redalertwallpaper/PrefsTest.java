package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.companion.CompanionDeviceManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCompanionDeviceManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import app.alert.StringResources;
import app.alert.VoiceCommandManager;
import app.daly.ble.DalyBmsPoller;

/** The settings screen as the launcher opens it, driven by clicks, permission and activity results. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences settings() {
        return app.getSharedPreferences("redalertsettings", 0);
    }

    /** Opens the settings with this wallpaper set, so no dialog stands in the way. */
    private Prefs open() throws Exception {
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT"); // the system's picker
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, RedAlert.class));
        return Robolectric.buildActivity(Prefs.class).setup().get();
    }

    /** What the settings list does on a tap: the preference's own click, then the activity's. */
    static void click(Prefs prefs, String key) {
        prefs.findPreference(key).performClick(prefs.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
    }

    private static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void opensWithEachSettingAtTheDefaultItsReaderUses() throws Exception {
        Prefs prefs = open();
        SharedPreferences s = settings();
        assertEquals(50, s.getInt("prefSpeed", -1));
        assertEquals(180, s.getInt("prefWallpaperCycleDelay", -1));
        assertEquals(2, s.getInt("prefAlarmRedKik", -1));
        assertEquals(24, s.getInt("prefAlarmRedTemp", -1)); // the temperature slider's "Off", read as 0
        assertEquals("5", s.getString("prefAlertMode", null));
        assertEquals("3", s.getString("prefBottomIndicator", null));
        assertEquals("2", s.getString("prefAlertGreenColorSilent", null));
        assertTrue(s.getBoolean("prefWhatsppUseSMSContacts", false));
        assertFalse(s.getBoolean("prefAlertOnCall", true));
        assertEquals("", s.getString("prefSnapchatIncludeFilter", null));
        assertFalse(s.contains("prefCustomReasonCallText"));
        assertFalse(s.contains("prefAlarmDate"));

        // the own reason text is used only when the default reason is off
        assertFalse(prefs.findPreference("prefCustomReasonCallText").isEnabled());
        click(prefs, "prefEnableCustomReasonCall");
        assertTrue(prefs.findPreference("prefCustomReasonCallText").isEnabled());

        assertTrue(prefs.findPreference("detailLogIn").isEnabled());
        assertFalse(prefs.findPreference("prefSetupBatterySource").isEnabled());
        assertEquals("Internal phone battery. No setup necessary", prefs.findPreference("prefSetupBatterySource").getSummary());
        s.edit().putString("prefBatterySource", "1").commit();
        assertTrue(prefs.findPreference("prefSetupBatterySource").isEnabled());
        assertTrue(prefs.findPreference("prefSetupBatterySource").getSummary().toString().endsWith("Selected Bluetooth Device: none"));
    }

    @Test
    public void offersToSetThisWallpaperWhileAnotherIsActive() {
        // the wallpaper service has stopped: another wallpaper took over
        Robolectric.buildService(RedAlert.class).create().destroy();
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(StringResources.setwallpaper_text), shadowOf(dialog).getMessage());
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent chooser = shadowOf(prefs).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(app, RedAlert.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertTrue(prefs.isFinishing());

        prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        clickButton(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(prefs).getNextStartedActivity());
        assertTrue(prefs.isFinishing());
    }

    @Test
    public void showsWhatsNewOnceAfterAnUpdateAndNotOnTheFirstInstall() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(3);
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, settings().getInt("lastVersion", 0));

        settings().edit().putInt("lastVersion", 2).commit();
        open();
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What's new?", shadowOf(whatsNew).getTitle());
        assertEquals(app.getString(StringResources.whatsnew_text), shadowOf(whatsNew).getMessage());
        assertEquals(3, settings().getInt("lastVersion", 0));
        open();
        assertSame(whatsNew, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void alarmTimeAndDatePickersSaveWhatIsPickedAndShowIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.SCHEDULE_EXACT_ALARM);
        Prefs prefs = open();
        click(prefs, "prefEnableAlarmClock");
        assertTrue(settings().getBoolean("prefEnableAlarmClock", false));

        click(prefs, "prefAlarmTime");
        DialogPreference time = (DialogPreference) prefs.findPreference("prefAlarmTime");
        TimePicker timePicker = find(time.getDialog().getWindow().getDecorView(), TimePicker.class);
        timePicker.setHour(7);
        timePicker.setMinute(5);
        clickButton((AlertDialog) time.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("7:5", settings().getString("prefAlarmTime", null));
        assertEquals("Currently set to 07:05", time.getSummary());

        click(prefs, "prefAlarmDate");
        DialogPreference date = (DialogPreference) prefs.findPreference("prefAlarmDate");
        find(date.getDialog().getWindow().getDecorView(), DatePicker.class).updateDate(2031, 2, 9);
        clickButton((AlertDialog) date.getDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("2031-03-09", settings().getString("prefAlarmDate", null));
        assertEquals("Currently set to 2031-03-09", date.getSummary());

        click(prefs, "prefAlarmEveryday"); // every day: no date
        assertFalse(date.isEnabled());
        assertEquals("", date.getSummary());
    }

    /** The media store as the audio picker's result reaches it. */
    public static class AudioStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Audio.Media.DATA});
            cursor.addRow(new Object[] {"/sdcard/Ringtones/klaxon.wav"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void customSoundIsPickedAfterTheStoragePermissionAndItsPathSaved() throws Exception {
        Robolectric.setupContentProvider(AudioStore.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Prefs prefs = open();
        click(prefs, "prefEnableCustomSoundRed");
        click(prefs, "prefCustomSoundPathRed");
        PermissionsRequest request = shadowOf(prefs).getLastRequestedPermission();
        assertEquals(9004, request.requestCode);
        assertArrayEquals(Prefs.storagePermissions, request.requestedPermissions);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(prefs).getNextStartedActivity().getAction());

        // denied: a toast says why, and no picker opens
        prefs.onRequestPermissionsResult(9004, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\"Read External Storage\" permission was denied"));
        assertNull(shadowOf(prefs).getNextStartedActivity());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        prefs.onRequestPermissionsResult(9004, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, picker.getData());
        shadowOf(prefs).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
        assertEquals("/sdcard/Ringtones/klaxon.wav", settings().getString("prefCustomSoundPathRed", null));
        assertTrue(settings().getBoolean("prefEnableCustomSoundRed", false));

        // a sound that does not load keeps the old path
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        click(prefs, "prefCustomSoundPathRed");
        shadowOf(prefs).receiveResult(shadowOf(prefs).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/audio/media/8")));
        assertEquals("Failed to load sound file", ShadowToast.getTextOfLatestToast());
        assertEquals("/sdcard/Ringtones/klaxon.wav", settings().getString("prefCustomSoundPathRed", null));
    }

    @Test
    public void permissionGatedBoxIsSavedOnOnlyWhenGranted() throws Exception {
        Prefs prefs = open();
        CheckBoxPreference calls = (CheckBoxPreference) prefs.findPreference("prefAlertOnCall");
        click(prefs, "prefAlertOnCall");
        PermissionsRequest request = shadowOf(prefs).getLastRequestedPermission();
        assertEquals(CallManager.class.hashCode(), request.requestCode);
        assertArrayEquals(CallManager.getRequiredPermissions(), request.requestedPermissions);
        assertFalse(calls.isChecked());

        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        prefs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals("This feature cannot be activated because permissions required for it were denied.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(calls.isChecked());
        assertFalse(settings().getBoolean("prefAlertOnCall", false));

        prefs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        assertTrue(calls.isChecked());
        assertTrue(settings().getBoolean("prefAlertOnCall", false));

        // held already: saved at once; turning off needs no permission
        shadowOf(app).grantPermissions(ViberAlertManager.getRequiredPermissions());
        click(prefs, "prefViberEnable");
        assertTrue(settings().getBoolean("prefViberEnable", false));
        click(prefs, "prefViberEnable");
        assertFalse(settings().getBoolean("prefViberEnable", true));
    }

    @Test
    public void permissionRationaleIsExplainedBeforeTheRequest() throws Exception {
        Prefs prefs = open();
        for (String permission : VoiceCommandManager.getRequiredPermissions())
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        click(prefs, "prefEnableVoiceCommands");
        assertNull(shadowOf(prefs).getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permissions Required", shadowOf(rationale).getTitle());
        assertTrue(shadowOf(rationale).getMessage().toString().contains("voice commands"));
        clickButton(rationale, DialogInterface.BUTTON_POSITIVE);
        assertEquals(VoiceCommandManager.class.hashCode(), shadowOf(prefs).getLastRequestedPermission().requestCode);
    }

    @Test
    public void statusBoxesOpenTheSystemSettingsAndMirrorTheRunningServices() throws Exception {
        Prefs prefs = open();
        CheckBoxPreference listener = (CheckBoxPreference) prefs.findPreference("prefShowServiceStatus");
        click(prefs, "prefShowServiceStatus");
        assertFalse(listener.isChecked());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(prefs).getNextStartedActivity().getAction());
        settings().edit().putBoolean("NotificationListenerServiceRunning", true).commit();
        assertTrue(listener.isChecked());

        CheckBoxPreference overlay = (CheckBoxPreference) prefs.findPreference("prefShowOverlayStatus");
        click(prefs, "prefShowOverlayStatus");
        assertFalse(overlay.isChecked());
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(prefs).getNextStartedActivity().getAction());
        settings().edit().putBoolean("OverlayServiceRunning", true).commit();
        assertTrue(overlay.isChecked());
    }

    @Test
    public void failedUnlockBoxAsksForDeviceAdminAndFollowsIt() throws Exception {
        ServiceController<RedAlert> wallpaper = Robolectric.buildService(RedAlert.class).create();
        try {
            Prefs prefs = open();
            CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference("prefAlarmEnableLogin");
            click(prefs, "prefAlarmEnableLogin");
            assertFalse(box.isChecked());
            Intent admin = shadowOf(prefs).getNextStartedActivity();
            assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
            assertEquals(new ComponentName(app, DeviceAdminLoginReceiver.class),
                    admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

            app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
                    .setComponent(new ComponentName(app, DeviceAdminLoginReceiver.class)));
            ShadowLooper.idleMainLooper();
            assertTrue(box.isChecked());
        } finally {
            wallpaper.destroy();
        }
    }

    @Test
    public void dalySetupAsksForBluetoothPairsTheBmsAndToastsItsFirstReading() throws Exception {
        DalyBmsPoller.setInstance(null);
        settings().edit().putString("prefBatterySource", "1").commit();
        Prefs prefs = open();
        click(prefs, "prefSetupBatterySource");
        PermissionsRequest request = shadowOf(prefs).getLastRequestedPermission();
        assertEquals(DalyBmsPoller.class.hashCode(), request.requestCode);
        prefs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("You cannot setup your Daly device because Bluetooth permissions were denied.",
                ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(request.requestedPermissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_COMPANION_DEVICE_SETUP, true);
        BluetoothAdapter adapter = prefs.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        prefs.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[2]);
        ShadowCompanionDeviceManager devices = shadowOf(prefs.getSystemService(CompanionDeviceManager.class));
        assertTrue(devices.getLastAssociationRequest() != null);

        // the system finds the BMS, and the user picks it in the system's chooser
        devices.getLastAssociationCallback().onDeviceFound(PendingIntent.getActivity(app, 0,
                new Intent("chooser"), PendingIntent.FLAG_IMMUTABLE).getIntentSender());
        BluetoothDevice bms = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(bms).setName("DL-BMS");
        prefs.onActivityResult(DalyBmsPoller.class.hashCode(), Activity.RESULT_OK,
                new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, new ScanResult(bms, null, -50, 0)));

        // the BMS answers its first poll: 25.0 % charge at raw offset 87
        BluetoothGatt gatt = shadowOf(DalyBmsPoller.companion.getInstance().getDevice()).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        shadowOf(DalyBmsPoller.companion.getInstance().getDevice())
                .simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        byte[] reply = new byte[129];
        reply[2] = 124;
        reply[88] = (byte) 250;
        notify.setValue(reply);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        ShadowLooper.idleMainLooper();

        assertEquals("Done! DL-BMS reported 25.0% battery level", ShadowToast.getTextOfLatestToast());
        assertEquals("00:11:22:AA:BB:CC", settings().getString("prefDalySelectedDeviceAddress", null));
        assertTrue(prefs.findPreference("prefSetupBatterySource").getSummary().toString()
                .endsWith("Selected Bluetooth Device: DL-BMS"));
    }

    @Test
    public void moreThanFiveTapsOnTheTripleTapSettingCopyTheDebugLog() throws Exception {
        Prefs prefs = open();
        for (int i = 0; i < 5; i++) click(prefs, "prefTripleTap");
        assertNull(ShadowToast.getLatestToast());
        click(prefs, "prefDoubleTap"); // another setting starts the count again
        for (int i = 0; i < 5; i++) click(prefs, "prefTripleTap");
        assertNull(ShadowToast.getLatestToast());
        click(prefs, "prefTripleTap");
        // with no logcat on the host the copy fails, and the toast says so
        String toast = ShadowToast.getTextOfLatestToast();
        ClipData clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals(clip == null ? "Failed to read Debug Log" : "Copied Debug Log to clipboard", toast);
        if (clip != null) assertEquals("RedAlert Debug Log", clip.getDescription().getLabel());
    }
}
