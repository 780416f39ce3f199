package app.daly.ble;

import android.bluetooth.BluetoothManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the poller's BluetoothManager the first time its lazy value is read.
 */
final class BluetoothManagerProvider extends Lambda implements Function0 {
    final DalyBmsPoller poller;

    BluetoothManagerProvider(DalyBmsPoller poller) {
        super(0);
        this.poller = poller;
    }

    @Override
    public Object invoke() {
        return this.poller.getContext().getSystemService(BluetoothManager.class);
    }
}
