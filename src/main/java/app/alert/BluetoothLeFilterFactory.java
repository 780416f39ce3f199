/*
 * Returns a new Bluetooth LE device filter builder for companion-device matching on every call.
 */
package app.alert;

import android.companion.BluetoothLeDeviceFilter;

public abstract class BluetoothLeFilterFactory {

    public static BluetoothLeDeviceFilter.Builder newBluetoothLeFilterBuilder(){
        return new BluetoothLeDeviceFilter.Builder();
    }

}
