package app.daly.ble;

import android.companion.CompanionDeviceManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Supplies the poller's CompanionDeviceManager the first time its lazy value is read.
 */
final class CompanionManagerProvider extends Lambda implements Function0 {
    final DalyBmsPoller poller;

    CompanionManagerProvider(DalyBmsPoller poller) {
        super(0);
        this.poller = poller;
    }

    @Override
    public Object invoke() {
        return this.poller.getContext().getSystemService(CompanionDeviceManager.class);
    }
}
