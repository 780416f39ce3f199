/*
 * Decides whether and when a delayed alert sound may start, and tracks the SoundPlayerProvider
 * listeners it serves. The first addListener starts watching the shared preferences and the last
 * removeListener stops it. soundEnabled is true only while listeners exist and the
 * prefNoInvisibleSound flag is off. scheduleSound records the alert and play count and posts one
 * shared runnable on a Handler, which setActiveListener and cancelSound can withdraw. The
 * package-level static accessors expose the listeners, pending alert, pending plays, handler,
 * runnable and scheduled flag to other classes in the package.
 */
package app.alert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.util.Vector;

public class InvisibleSoundManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * One instance, built with this manager, so removeCallbacks withdraws exactly what postDelayed
     * queued.
     */
    private final Runnable soundRunnable = new SoundPlaybackRunnable(this);
    private Vector<SoundPlayerProvider> listeners = new Vector();
    private boolean soundEnabled = false;
    /**
     * While non-null, scheduleSound posts nothing.
     */
    private SoundPlayerProvider activeListener = null;
    private boolean scheduled = false;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the constructor
     * must run on a thread with a Looper, and the runnable runs there.
     */
    private Handler handler = new Handler();
    private int pendingPlays = 0;

    private AlertLevel pendingAlert;
    private SharedPreferences prefs;

    public InvisibleSoundManager(Context context) {
        this.prefs = context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
    }

    public void scheduleSound(AlertLevel alert, int plays) {
        // At most one post is pending at a time; a later request while one is pending is dropped,
        // along with its plays.
        if ((this.soundEnabled) && (!this.scheduled)
                && (this.activeListener == null)) {
            Log.d("RedAlertWallpaper:InvisibleSound",
                    "Invisible Alert sounds scheduled");
            this.scheduled = true;
            this.pendingPlays = plays;
            this.pendingAlert = alert;
            this.handler.postDelayed(this.soundRunnable, 500L);
        }
    }

    /**
     * With active set to true, any active listener is replaced, but only the first one clears a
     * pending post; with active set to false, the field is cleared only if this listener is the
     * current one.
     */
    public void setActiveListener(SoundPlayerProvider listener, boolean active) {
        if (active) {
            if (this.activeListener == null) {
                this.handler.removeCallbacks(this.soundRunnable);
                this.scheduled = false;
            }
            this.activeListener = listener;
        } else if (this.activeListener == listener) {
            this.activeListener = null;
        }
    }

    public void addListener(SoundPlayerProvider listener) {
        this.listeners.add(listener);
        // The listener is added before the preference check because soundEnabled also requires a
        // non-empty list; checking first would leave sound disabled.
        if (this.listeners.size() == 1) {
            Log.d("RedAlertWallpaper:InvisibleSound", "Starting up");
            this.prefs.registerOnSharedPreferenceChangeListener(this);
            onSharedPreferenceChanged(this.prefs, null);
        }
    }

    public void cancelSound() {
        if (this.scheduled) {
            Log.d("RedAlertWallpaper:InvisibleSound",
                    "Invisible Alert sounds cancelled");
        }
        this.handler.removeCallbacks(this.soundRunnable);
        this.scheduled = false;
    }

    public void removeListener(SoundPlayerProvider listener) {
        if (this.activeListener == listener) {
            this.activeListener = null;
        }
        // A missing listener is logged, but the empty check below still runs.
        if (!this.listeners.remove(listener)) {
            Log.e("RedAlertWallpaper:InvisibleSound",
                    "Listener to remove not found");
        }
        if (this.listeners.isEmpty()) {
            Log.d("RedAlertWallpaper:InvisibleSound", "Shutting down");
            this.soundEnabled = false;
            this.handler.removeCallbacks(this.soundRunnable);
            this.scheduled = false;
            this.prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    static Vector<SoundPlayerProvider> getListeners(InvisibleSoundManager manager) {
        return manager.listeners;
    }

    static AlertLevel getPendingAlert(InvisibleSoundManager manager) {
        return manager.pendingAlert;
    }

    static int getPendingPlays(InvisibleSoundManager manager) {
        return manager.pendingPlays;
    }

    static void setPendingPlays(InvisibleSoundManager manager, int pendingPlays) {
        manager.pendingPlays = pendingPlays;
    }

    static Handler getHandler(InvisibleSoundManager manager) {
        return manager.handler;
    }

    static Runnable getSoundRunnable(InvisibleSoundManager manager) {
        return manager.soundRunnable;
    }

    static void setScheduled(InvisibleSoundManager manager, boolean scheduled) {
        manager.scheduled = scheduled;
    }

    /**
     * The key is ignored and the flag is read from the stored prefs, so the null key passed by
     * addListener works too.
     */
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        this.soundEnabled = ((!this.prefs.getBoolean(
                "prefNoInvisibleSound", false)) && (!this.listeners.isEmpty()));
    }
}
