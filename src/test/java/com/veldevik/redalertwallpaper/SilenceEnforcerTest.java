/*
 * Tests SilenceEnforcer against the shadowed AudioManager and global settings, with a listener
 * that records each toggle it reports. Ringer changes are applied and then announced by broadcast,
 * and Do Not Disturb is set by writing zen_mode and notifying its URI, each followed by a
 * main-looper idle for delivery.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Ringer mode and Do Not Disturb through the enforcer RedAlert builds. */
@RunWith(RobolectricTestRunner.class)
public class SilenceEnforcerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Boolean> toggles = new ArrayList<>();

    private SilenceEnforcer start() {
        SilenceEnforcer enforcer = new SilenceEnforcer(app);
        enforcer.addListener(toggles::add);
        return enforcer;
    }

    private void ringer(int mode) {
        app.getSystemService(AudioManager.class).setRingerMode(mode);
        // The broadcast is sent here so the enforcer's receiver hears the ringer change.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void silentRingerSwitchesToSilentAndEnforcingMutesTheSounds() {
        SilenceEnforcer enforcer = start();
        ringer(AudioManager.RINGER_MODE_VIBRATE);
        // Vibrate counts as silent, but shouldSilence stays false until prefEnforceSilence is set.
        assertEquals(List.of(true), toggles);
        assertTrue(enforcer.isSilenced());
        assertFalse(enforcer.shouldSilence());

        // commit writes synchronously, so the next call already reads true.
        app.getSharedPreferences("redalertsettings", 0).edit().putBoolean("prefEnforceSilence", true).commit();
        assertTrue(enforcer.shouldSilence());

        ringer(AudioManager.RINGER_MODE_NORMAL);
        ringer(AudioManager.RINGER_MODE_NORMAL);
        // Two NORMAL changes produce one false toggle, so a repeated state is not reported again.
        assertEquals(List.of(true, false), toggles);
        assertFalse(enforcer.shouldSilence());
    }

    @Test
    public void muteDuringCallsHoldsTheSoundsOnlyWhileACallGoesOn() {
        SilenceEnforcer enforcer = start();
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setMode(AudioManager.MODE_IN_CALL);
        // isMuted follows the audio mode directly, with no broadcast; with prefMuteOnCalls unset,
        // a call mutes.
        assertTrue(enforcer.isMuted());
        audio.setMode(AudioManager.MODE_NORMAL);
        assertFalse(enforcer.isMuted());

        app.getSharedPreferences("redalertsettings", 0).edit().putBoolean("prefMuteOnCalls", false).commit();
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // With prefMuteOnCalls false, even communication mode does not mute.
        assertFalse(enforcer.isMuted());
    }

    @Test
    public void doNotDisturbSwitchesToSilent() {
        SilenceEnforcer enforcer = start();
        // Any zen_mode other than 0 switches to silent, and the notifyChange lets the enforcer's
        // observer see the write.
        Settings.Global.putInt(app.getContentResolver(), "zen_mode", 1);
        app.getContentResolver().notifyChange(Settings.Global.getUriFor("zen_mode"), null);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(true), toggles);
        assertTrue(enforcer.isSilenced());
    }
}
