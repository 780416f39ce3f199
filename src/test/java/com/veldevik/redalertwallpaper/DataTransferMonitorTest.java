/*
 * Checks the receive and send rates of a DataTransferMonitor built from the application. Each
 * sample sets the TrafficStats totals and then advances the main looper by 333 ms. The first
 * sample leaves the monitor idle, and the second yields rates as fractions of a full scale.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;

/** The data use indicator's rates from TrafficStats, through the monitor RedAlert builds. */
@RunWith(RobolectricTestRunner.class)
public class DataTransferMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void sample(int rx, int tx) {
        ShadowTrafficStats.setTotalRxBytes(rx);
        ShadowTrafficStats.setTotalTxBytes(tx);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(333));
    }

    @Test
    public void receiveAndSendRatesFollowTheTrafficCounters() {
        app.getSharedPreferences("redalertsettings", 0).edit().putString("prefBottomIndicator", "10").commit();
        DataTransferMonitor monitor = new DataTransferMonitor(app);
        sample(1000, 1000);
        assertTrue(monitor.isIdle());
        // 333 bytes in and 666 out in 333 ms; without Wi-Fi the full scale is 125000 bytes/s
        sample(1000 + 333, 1000 + 666);
        assertFalse(monitor.isIdle());
        // 333 bytes in 333 ms is 1000 bytes/s, and 1000 / 125000 = 0.008; the 666 bytes sent give
        // 2000 / 125000 = 0.016.
        assertEquals(1000f / 125000, monitor.getReceiveRate(), 1e-5f);
        assertEquals(2000f / 125000, monitor.getSendRate(), 1e-5f);
    }
}
