/*
 * Drives BatteryAlertManager from two sources chosen by prefBatterySource: "0", phone battery
 * broadcasts, and "1", a Daly BMS polled over Bluetooth LE through a companion device. A recording
 * listener turns each level change and plug change into a string, so whole sequences can be
 * compared. For the BMS the tests build the GATT service, connect, deliver one notification and
 * idle the main looper. Polls follow one minute apart, and a failed reading leaves the last
 * percent and marks the state suppressed.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.companion.CompanionDeviceManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import app.alert.AlertLevel;
import app.alert.BatteryListener;
import app.daly.ble.DalyBmsPoller;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

/** Phone battery broadcasts and the Daly BMS over Bluetooth LE, through the manager RedAlert builds. */
@RunWith(RobolectricTestRunner.class)
public class BatteryAlertManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BatteryListener engine = new BatteryListener() {
        // The level's name, with " falling" added when the flag is set, as it is on every move
        // toward green in these tests.
        @Override public void onAlertChanged(AlertLevel alert, boolean falling) { events.add(alert + (falling ? " falling" : "")); }
        @Override public void onPluggedInChanged(boolean pluggedIn) { events.add("plugged " + pluggedIn); }
        @Override public void onBatteryRead() { }
    };

    @Before
    public void freshPoller() {
        // Clears the poller singleton so each test starts with a new one and no earlier
        // connection.
        DalyBmsPoller.setInstance(null);
    }

    private BatteryAlertManager start(int yellow, int red, String source) {
        // Thresholds and source are written before the manager is built, so it starts with them.
        app.getSharedPreferences("redalertsettings", 0).edit().putInt("prefAlarmYellowBattery", yellow)
                .putInt("prefAlarmRedBattery", red).putString("prefBatterySource", source).commit();
        BatteryAlertManager manager = new BatteryAlertManager(app);
        manager.addListener(engine);
        return manager;
    }

    private void battery(int level, int scale, int status, int plugged) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        // Runs the receiver on the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void phoneBatteryBroadcastSetsLevelPercentChargingAndDock() {
        BatteryAlertManager manager = start(30, 15, "0");
        // 14 of a scale of 50 is 28 %, at or below the yellow 30 and above the red 15, so YELLOW;
        // AC power adds "plugged true".
        battery(14, 50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(List.of("YELLOW", "plugged true"), events);
        assertEquals(28, manager.getBatteryPercent());
        assertTrue(manager.isValidLevel());
        assertTrue(manager.isCharging());
        assertEquals("Energy Level Low", manager.describe(false));

        // 40 of 50 is 80 %: green again, reported as falling, then unplugged.
        battery(40, 50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals(AlertLevel.GREEN, manager.getCurrentLevel());
        assertEquals(List.of("YELLOW", "plugged true", "GREEN falling", "plugged false"), events);
        assertFalse(manager.isCharging());
    }

    @Test
    public void levelChangesOnlyWhenAThresholdIsCrossed() {
        BatteryAlertManager manager = start(30, 15, "0");
        // 30 and 15 trigger, so the thresholds are inclusive; 31 at the start, 16 after yellow and
        // 14 after red change nothing.
        for (int percent : new int[] {31, 30, 16, 15, 14, 16, 31})
            battery(percent, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals(List.of("YELLOW", "RED", "YELLOW falling", "GREEN falling"), events);

        // red at or above yellow turns yellow off
        events.clear();
        // Red at 40 is above yellow at 30, so yellow can never be reached.
        app.getSharedPreferences("redalertsettings", 0).edit().putInt("prefAlarmRedBattery", 40).commit();
        for (int percent : new int[] {50, 40, 30, 41})
            battery(percent, 100, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // The first reading after the change reports GREEN falling again; 40 goes straight to RED,
        // 30 stays red, and 41 returns to green.
        assertEquals(List.of("GREEN falling", "RED", "GREEN falling"), events);
        assertEquals(AlertLevel.GREEN, manager.getCurrentLevel());
    }

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /** The BMS stand-in: connects, offers its service, takes the command and replies once. */
    private BluetoothGatt bmsReplies(byte[] reply) {
        // The poller's device already holds the one GATT connection the poller opened.
        ShadowBluetoothDevice device = shadowOf(DalyBmsPoller.companion.getInstance().getDevice());
        BluetoothGatt gatt = device.getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Connecting lets the poller discover the service, enable notifications and write its
        // command.
        device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        notify.setValue(reply);
        // The reply is handed straight to the poller's callback as a notification on the notify
        // characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        // Runs the work the poller posted to the main looper for the reply.
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    /** A 129-byte reply, register count 124 at index 2, current (offset 30000, 0.1 A) at 85, charge (0.1 %) at 87. */
    private static byte[] reply(int length, int current, int charge) {
        byte[] reply = new byte[length];
        // A valid reading needs 124 here; the tests zero it to make a failed reading.
        reply[2] = 124;
        // Values are written high byte first: 30100 becomes 117 and 148, since 117 × 256 + 148 =
        // 30100.
        reply[85] = (byte) (current >> 8);
        reply[86] = (byte) current;
        reply[87] = (byte) (charge >> 8);
        // For a charge of 250 this writes 0 and 250.
        reply[88] = (byte) charge;
        return reply;
    }

    private BatteryAlertManager startBms() {
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH");
        // The association is added before the manager starts, so the poller finds the device to
        // connect to.
        shadowOf(app.getSystemService(CompanionDeviceManager.class)).addAssociation("00:11:22:AA:BB:CC");
        BatteryAlertManager manager = start(30, 15, "1");
        // One second lets the first poll open its GATT connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return manager;
    }

    @Test
    public void bmsReplyOverBluetoothLeDrivesTheBatteryLevel() {
        BatteryAlertManager manager = startBms();
        assertEquals("00:11:22:AA:BB:CC", DalyBmsPoller.companion.getInstance().getDevice().getAddress());
        BluetoothGatt gatt = bmsReplies(reply(129, 30100, 250));
        // The command the poller wrote is compared byte for byte.
        assertArrayEquals(new byte[] {-46, 3, 0, 0, 0, 62, -41, -71}, shadowOf(gatt).getLatestWrittenBytes());
        // A charge of 250 is 25.0 %, at or below yellow 30; a current of 30100 is 100 above the
        // offset, 10 A, so charging.
        assertEquals(List.of("YELLOW"), events);
        assertEquals(25, manager.getBatteryPercent());
        assertTrue(manager.isCharging());
        assertFalse(manager.isSuppressedState());
        // The connection is closed once the reading is taken, so each poll connects again.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void bmsReplyParsingAndAFailedReadingDims() {
        BatteryAlertManager manager = startBms();
        // 52.3 % rounds to 52; 0.5 A is not yet charging
        bmsReplies(reply(129, 30005, 523));
        assertEquals(52, manager.getBatteryPercent());
        assertFalse(manager.isCharging());

        // the next poll comes a minute later; a reply without 124 at index 2 is a failed reading
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        byte[] wrong = reply(129, 30005, 100);
        wrong[2] = 0;
        bmsReplies(wrong);
        assertTrue(manager.isSuppressedState());
        // A failed reading keeps the last good percent and only marks the state suppressed.
        assertEquals(52, manager.getBatteryPercent());

        // so is a short reply; a good one after it clears the dimming
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A 128-byte reply is one byte short, so it fails as well.
        bmsReplies(reply(128, 30005, 100));
        assertTrue(manager.isSuppressedState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        bmsReplies(reply(129, 30005, 100));
        assertFalse(manager.isSuppressedState());
        // 100 is 10 %, below red 15, so the only event goes straight from green to RED.
        assertEquals(List.of("RED"), events);
    }

    @Test
    public void cellReadingsOfACorrectionPairScaleTheCurrent() {
        BatteryAlertManager manager = startBms();
        // 3.71 and 2.71 (raw 3710, 2710 at 27 and 31) scale 0.2 A by 3.472 to 0.69 A: charging
        byte[] cells = reply(129, 30002, 523);
        // Cell values are high byte first: 14 × 256 + 126 = 3710 and 10 × 256 + 150 = 2710.
        cells[27] = 14; cells[28] = (byte) 126; cells[31] = 10; cells[32] = (byte) 150;
        bmsReplies(cells);
        assertTrue(manager.isCharging());
    }

    @Test
    public void aPollWhileTheSettingsPollAnotherBmsFailsAndPollingGoesOn() {
        BatteryAlertManager manager = startBms();
        bmsReplies(reply(129, 30005, 523));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // Forty seconds after the first poll another device is connected through the same poller;
        // its callback does nothing.
        DalyBmsPoller.companion.getInstance().connect((s, a, b, c, d) -> null, "00:11:22:AA:BB:DD");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The poll due at sixty seconds finds the poller busy with the other device and counts as
        // a failed reading.
        assertTrue(manager.isSuppressedState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // A minute later polling is back on the associated device.
        assertEquals("00:11:22:AA:BB:CC", DalyBmsPoller.companion.getInstance().getDevice().getAddress());
    }
}
