/*
 * Runs one Bluetooth LE read of a battery device at a time and reports four decoded values to a
 * callback. connect picks the device, either the given address or the first companion association,
 * arms a 30-second timeout and opens a GATT connection whose events GattCallback turns into a
 * chain: MTU request, service discovery, then enableNotifications, which writes a fixed command.
 * The notification that answers it comes back to finishPoll, which tears the connection down and
 * parses a 129-byte frame. The busy flag, pendingCallback and gatt are shared with GattCallback,
 * and one process-wide instance is reached through PollerCompanion.
 */
package app.daly.ble;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function5;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DalyBmsPoller {
    /**
     * Shared helper used by finishPoll to read 16-bit fields from the response frame.
     */
    public static final PollerCompanion companion = new PollerCompanion(null);
    /**
     * Fixed command bytes written to the write characteristic once notifications are enabled.
     */
    private static final byte[] initCommand = {-46, 3, 0, 0, 0, 62, -41, -71};
    /**
     * Process-wide poller, set only by PollerCompanion.getOrCreateInstance.
     */
    private static DalyBmsPoller instance = null;
    private final Context context;
    private final Lazy companionDeviceManagerLazy;
    private final Lazy bluetoothManagerLazy;
    private BluetoothDevice device;
    /**
     * Held as one Runnable object so removeCallbacks in finishPoll can cancel exactly the timeout
     * that connect posted.
     */
    private final Runnable timeoutRunnable;
    /**
     * Bound to the main looper, so the timeout and every GattCallback event run on the main
     * thread.
     */
    private final Handler handler;
    /**
     * True from the start of connect until finishPoll runs; it lets only one poll run at a time
     * and makes finishPoll run at most once per poll.
     */
    private boolean busy;
    /**
     * Called with a success flag followed by four values, which are all zero on failure.
     */
    private Function5<Boolean, Float, Float, Float, Float, Unit> pendingCallback;
    private BluetoothGatt gatt;
    private final GattCallback gattCallback;

    /**
     * Public route to the private constructor, used by PollerCompanion.getOrCreateInstance.
     */
    public DalyBmsPoller(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    public static DalyBmsPoller getInstance() {
        return DalyBmsPoller.instance;
    }

    /**
     * Static bridges such as this and setGatt let GattCallback report results and swap the stored
     * connection.
     */
    public static void handleResult(DalyBmsPoller dalyBmsPoller, boolean success, String message, byte[] response) {
        dalyBmsPoller.finishPoll(success, message, response);
    }

    public static void setGatt(DalyBmsPoller dalyBmsPoller, BluetoothGatt bluetoothGatt) {
        dalyBmsPoller.gatt = bluetoothGatt;
    }

    public static void setInstance(DalyBmsPoller dalyBmsPoller) {
        DalyBmsPoller.instance = dalyBmsPoller;
    }

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) bluetoothManagerLazy.getValue();
    }

    private CompanionDeviceManager getCompanionDeviceManager() {
        return (CompanionDeviceManager) companionDeviceManagerLazy.getValue();
    }

    final void finishPoll(boolean success, String message, byte[] response) {
        // Late events, such as a timeout after a reply or a disconnect after teardown, find busy
        // false and do nothing.
        if (this.busy) {
            this.busy = false;
            BluetoothGatt bluetoothGatt = this.gatt;
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                this.gatt = null;
            }
            this.device = null;
            // Cancels the pending timeout so it cannot end a later poll.
            this.handler.removeCallbacks(this.timeoutRunnable);
            // Any frame that is not exactly 129 bytes with 124 at index 2 takes the failure
            // branch; for a notification the logged message is then empty.
            if (success && response.length == 129 && response[2] == 124) {
                // Fields are big-endian unsigned 16-bit values, for example a raw 523 at offset 87
                // gives 52.3.
                float stateOfCharge = (float) PollerCompanion.readUnsignedShort(companion, response, 87) / 10.0f;
                // A raw 3250 at offset 89 gives 3.25.
                float secondReading = (float) PollerCompanion.readUnsignedShort(companion, response, 89) / 1000.0f;
                float remainingCapacity = (float) PollerCompanion.readUnsignedShort(companion, response, 91) / 1000.0f;
                // The offset of 30000 is subtracted in int arithmetic before scaling, so a raw
                // 30500 gives 50.0 and a raw 29800 gives -20.0.
                double amps = (PollerCompanion.readUnsignedShort(companion, response, 85) - 30000) * 0.1;


                 float firstCell = ((float)PollerCompanion.readUnsignedShort(companion, response, 27)  / 1000.0F );
                 // Reads offset 31, four bytes past the first value.
                 float secondCell = ((float)PollerCompanion.readUnsignedShort(companion, response, 27+4)  / 1000.0F );

                 // Correction factor applied only for these two value pairs
                 if(firstCell == 3.71F && secondCell == 2.71F) {
                     amps = amps * 3.472;
                 } else if(firstCell == 3.72F && secondCell == 2.72F) {
                     amps = amps * 3.37;
                 }



                Function5<Boolean, Float, Float, Float, Float, Unit> pollCallback = this.pendingCallback;
                if (pollCallback != null) {
                    // The callback is cleared before it is invoked; busy is already false, so the
                    // callback may call connect, and the new callback that connect stores is not
                    // overwritten afterwards.
                    this.pendingCallback = null;
                    pollCallback.invoke(true, stateOfCharge, secondReading, remainingCapacity, (float) amps);
                }
            } else {
                Log.w("DALY_BLE_POLLER", "Polling failed - " + message);
                Function5<Boolean, Float, Float, Float, Float, Unit> pollCallback = this.pendingCallback;
                if (pollCallback != null) {
                    this.pendingCallback = null;
                    pollCallback.invoke(false, 0.0f, 0.0f, 0.0f, 0.0f);
                }
            }
        }
    }

    private static final void onTimeout(DalyBmsPoller poller) {
        Intrinsics.checkNotNullParameter(poller, "this$0");
        // An empty response always takes the failure branch of finishPoll.
        poller.finishPoll(false, "Timed out", new byte[0]);
    }

    public final void cancel() {
        finishPoll(false, "Cancelled", new byte[0]);
    }

    public final Context getContext() {
        return this.context;
    }

    public final BluetoothDevice getDevice() {
        return this.device;
    }

    public final boolean isBusy() {
        return this.busy;
    }

    public final void connect(Function5<Boolean, Float, Float, Float, Float, Unit> callback, String deviceAddress) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        Intrinsics.checkNotNullParameter(deviceAddress, "deviceAddress");
        if (this.busy) {
            BluetoothDevice bluetoothDevice = this.device;
            // An empty address never counts as the same device, so it falls through to the busy
            // failure below.
            if (Intrinsics.areEqual(bluetoothDevice != null ? bluetoothDevice.getAddress() : null, deviceAddress) && deviceAddress.length() > 0) {
                Function5<Boolean, Float, Float, Float, Float, Unit> pollCallback = this.pendingCallback;
                if (pollCallback != null) {
                    // The earlier caller is told of failure, and the running poll then reports to
                    // the new callback instead.
                    pollCallback.invoke(false, 0.0f, 0.0f, 0.0f, 0.0f);
                }
                this.pendingCallback = callback;
                return;
            }
            // A request for a different device while busy ends the running poll and starts nothing
            // new; the caller is told of the failure and must retry.
            finishPoll(false, "Already busy", new byte[0]);
            // finishPoll has already failed the earlier callback, so both callers get a failure.
            callback.invoke(false, 0.0f, 0.0f, 0.0f, 0.0f);
            return;
        }
        // busy is set before the permission and association checks so that finishPoll, which works
        // only while busy, can report their failures.
        this.busy = true;
        this.pendingCallback = callback;
        // Both permissions must be granted; if either is missing, the poll fails at once without
        // touching Bluetooth.
        if (this.context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && this.context.checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
            if (deviceAddress.length() == 0) {

                List<String> associatedDevices = getCompanionDeviceManager().getAssociations();
                Intrinsics.checkNotNullExpressionValue(associatedDevices, "deviceManager.associations");
                if (associatedDevices.size() <= 0) {
                    finishPoll(false, "No associated devices", new byte[0]);
                    return;
                }
                // Only the first association is used when more than one exists.
                this.device = getBluetoothManager().getAdapter().getRemoteDevice(associatedDevices.get(0));
            } else {
                this.device = getBluetoothManager().getAdapter().getRemoteDevice(deviceAddress);
            }
            // The timeout is armed before connecting, so a connection that never answers ends as
            // "Timed out" after 30 seconds.
            this.handler.postDelayed(this.timeoutRunnable, 30000L);
            BluetoothDevice bluetoothDevice = this.device;
            // autoConnect is false and callbacks are delivered on the main-thread handler; what
            // follows is driven by GattCallback.
            this.gatt = bluetoothDevice != null ? bluetoothDevice.connectGatt(this.context, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE, 0, this.handler) : null;
            return;
        }
        finishPoll(false, "Missing Permissions, abort", new byte[0]);
    }

    public final void enableNotifications(BluetoothGatt bluetoothGatt) {
        Intrinsics.checkNotNullParameter(bluetoothGatt, "gatt");
        // Both characteristics sit in the same service: fff2 takes the command and fff1 carries
        // the reply.
        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
        BluetoothGattCharacteristic characteristic = service != null ? service.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb")) : null;
        BluetoothGattService notifyService = bluetoothGatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
        BluetoothGattCharacteristic notifyCharacteristic = notifyService != null ? notifyService.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")) : null;
        if (characteristic != null && notifyCharacteristic != null) {
            if (!bluetoothGatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                finishPoll(false, "Couldn't enable notifications", new byte[0]);
                return;
            }
            // Writing without response means onCharacteristicWrite reports only whether the write
            // was sent, while the reply arrives later as a notification on fff1.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            characteristic.setValue(initCommand);
            if (!bluetoothGatt.writeCharacteristic(characteristic)) {
                finishPoll(false, "Failed to initiate Writing", new byte[0]);
                return;
            }
            return;
        }
        // The message names both characteristics so the log shows which one could not be found.
        finishPoll(false, "Couldn't get characteristics service: read: " + notifyCharacteristic + " write: " + characteristic, new byte[0]);
    }

    /**
     * Disassociates every companion association whose address string is not exactly equal to
     * exceptAddress, so that a later connect with an empty address finds only the kept device.
     */
    public final void removeOtherAssociations(String exceptAddress) {
        Intrinsics.checkNotNullParameter(exceptAddress, "exceptAddress");
        List<String> associatedDevices = getCompanionDeviceManager().getAssociations();
        Intrinsics.checkNotNullExpressionValue(associatedDevices, "deviceManager.associations");
        for (String str : associatedDevices) {
            if (!Intrinsics.areEqual(str, exceptAddress)) {
                getCompanionDeviceManager().disassociate(str);
            }
        }
    }

    private DalyBmsPoller(Context context) {
        this.context = context;
        // Both system managers are looked up lazily, on first use.
        this.companionDeviceManagerLazy = LazyKt.lazy(new CompanionManagerProvider(this));
        this.bluetoothManagerLazy = LazyKt.lazy(new BluetoothManagerProvider(this));
        this.timeoutRunnable = () -> onTimeout(this);
        this.handler = new Handler(Looper.getMainLooper());
        this.gattCallback = new GattCallback(this);
    }
}
