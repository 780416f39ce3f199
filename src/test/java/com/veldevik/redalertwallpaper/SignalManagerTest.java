/*
 * Exercises SignalManager against Robolectric's connectivity, telephony and Wi-Fi services. The
 * listener records the switched flag of each onSignalRead call. The tests set the active network
 * and its strength, then idle the main looper so the manager reads it. They then check the
 * reported value, the kind of network and the alert level.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import app.alert.AlertLevel;
import app.alert.SignalListener;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

/** The signal indicator's readings through the manager RedAlert builds. */
@RunWith(RobolectricTestRunner.class)
public class SignalManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Boolean> updates = new ArrayList<>();
    private final SignalListener engine = new SignalListener() {
        // Records only the switched flag, so the list shows both how many reads were reported and
        // which of them changed network kind.
        @Override public void onSignalRead(boolean switched) { updates.add(switched); }
        @Override public void onColorSelected(AlertLevel level, boolean falling) { }
    };

    private void activeNetwork(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void readsMobileThenWifiStrengthInDbm() {
        activeNetwork(ConnectivityManager.TYPE_MOBILE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(List.of(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-101).build())).build());
        SignalManager manager = new SignalManager(app);
        manager.addListener(engine);
        shadowOf(Looper.getMainLooper()).idle();
        // The first read reports switched as false.
        assertEquals(List.of(false), updates);
        assertFalse(manager.isWifi());
        assertTrue(manager.hasValue());
        assertEquals(-101, manager.getValue());

        activeNetwork(ConnectivityManager.TYPE_WIFI);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-62);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        // Five seconds of clock lets the manager take its next reading after the network changed
        // to Wi-Fi.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Only the read that changed network kind reports switched as true.
        assertEquals(List.of(false, true), updates);
        assertTrue(manager.isWifi());
        assertEquals(-62, manager.getValue());
        // A reading of -62 dBm maps to GREEN.
        assertEquals(AlertLevel.GREEN, manager.getAlertLevel());
    }

    @Test
    public void noCellSignalLeavesNoValue() {
        activeNetwork(ConnectivityManager.TYPE_MOBILE);
        SignalManager manager = new SignalManager(app);
        manager.addListener(engine);
        shadowOf(Looper.getMainLooper()).idle();
        // With a mobile network but no signal strength set, the manager reports that it has no
        // value.
        assertFalse(manager.hasValue());
    }
}
