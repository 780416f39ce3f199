/*
 * Drives one poll forward from Bluetooth GATT events for the poller it is built with. A successful
 * connection stores the GATT handle and requests an MTU of 200; the MTU change starts service
 * discovery; discovery hands over to enableNotifications, which writes the command; and a
 * notification on fff1 is passed to the poller as the response. Each failed step closes what it
 * can and ends the poll through handleResult with an empty response, which finishPoll ignores once
 * the poll is already over.
 */
package app.daly.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.UUID;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class GattCallback extends BluetoothGattCallback {
    final DalyBmsPoller poller;

    GattCallback(DalyBmsPoller  poller) {
        this.poller = poller;
    }

    private static final String toHexString(byte[] bytes) {
        // The separator, prefix and postfix are empty and the limit is -1 (no limit), so the bytes
        // 1 and -1 become "01ff".
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", ByteHexFormatter.INSTANCE);
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic) {
        super.onCharacteristicChanged(bluetoothGatt, bluetoothGattCharacteristic);
        // Each such notification is passed as a whole response; finishPoll accepts it only if it
        // is a complete 129-byte frame.
        if (bluetoothGattCharacteristic != null && Intrinsics.areEqual(bluetoothGattCharacteristic.getUuid(), UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")) && bluetoothGattCharacteristic.getValue() != null) {
            byte[] newValue = bluetoothGattCharacteristic.getValue();
            Intrinsics.checkNotNullExpressionValue(newValue, "characteristic.value");
            Log.d("DALY_BLE_POLLER", "onCharacteristicChanged, new Value: " + toHexString(newValue));
            DalyBmsPoller.handleResult(this.poller, true, "", newValue);
            return;
        }
        Log.w("DALY_BLE_POLLER", "Unexpected characteristic notification " + bluetoothGattCharacteristic);
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int status) {
        super.onCharacteristicWrite(bluetoothGatt, bluetoothGattCharacteristic, status);
        // A successful write only logs; the poll then waits for the notification or the timeout.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d("DALY_BLE_POLLER", "Wrote to characteristic");
        } else {
            DalyBmsPoller.handleResult(this.poller, false, "Characteristic write failed error: " + status, new byte[0]);
        }
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        Log.d("DALY_BLE_POLLER", "Connection result for " + bluetoothGatt + " - status: " + status + ", newState: " + newState);
        super.onConnectionStateChange(bluetoothGatt, status, newState);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // A successful status with any state other than connected, such as the disconnect
            // after finishPoll has torn down, is reported as failure.
            if (newState != BluetoothProfile.STATE_CONNECTED || bluetoothGatt == null) {
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                    // Clearing the stored handle before reporting stops finishPoll from
                    // disconnecting a handle that is already closed.
                    DalyBmsPoller.setGatt(this.poller, null);
                }
                DalyBmsPoller.handleResult(this.poller, false, "Disconnected", new byte[0]);
                return;
            }
            // Stored so that finishPoll can disconnect and close this connection.
            DalyBmsPoller.setGatt(this.poller, bluetoothGatt);
            bluetoothGatt.requestMtu(200);
            return;
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            DalyBmsPoller.setGatt(this.poller, null);
        }
        DalyBmsPoller.handleResult(this.poller, false, "Error Connecting - " + status, new byte[0]);
    }

    @Override
    public void onMtuChanged(BluetoothGatt bluetoothGatt, int mtu, int status) {
        super.onMtuChanged(bluetoothGatt, mtu, status);
        Log.d("DALY_BLE_POLLER", "MTU changed, new: " + mtu);
        // Discovery starts whatever the status is, so a rejected MTU request still moves the poll
        // on.
        if (bluetoothGatt != null) {
            bluetoothGatt.discoverServices();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        super.onServicesDiscovered(bluetoothGatt, status);
        if (status != BluetoothGatt.GATT_SUCCESS || bluetoothGatt == null) {
            DalyBmsPoller.handleResult(this.poller, false, "Failed to discover services", new byte[0]);
            return;
        }
        Log.d("DALY_BLE_POLLER", "Services discovered");
        this.poller.enableNotifications(bluetoothGatt);
    }
}
