/*
 * Turns battery percentage readings into GREEN, YELLOW or RED alert levels for battery listeners,
 * and raises or clears an alert only when a reading crosses a configured threshold. The first
 * listener added causes the shared settings to be read, preference changes to be watched and a
 * battery-changed broadcast receiver to be registered. When source 1 is selected, a check task is
 * also scheduled. Removing the last listener undoes all of this. The static updateLevel and
 * setPluggedIn hooks forward to applyLevel and notifyPluggedIn. batteryPercent holds the previous
 * accepted reading for comparison and goes back to the unknown value 101 on stop.
 */
package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import app.alert.AlertLevel;
import app.alert.BatteryListener;
import app.alert.AlertProvider;
import app.daly.ble.DalyBmsPoller;

import java.util.Iterator;
import java.util.Vector;

public class BatteryAlertManager implements android.content.SharedPreferences.OnSharedPreferenceChangeListener, AlertProvider {
    private Context context;
    private BatteryReceiver receiver;
    /**
     * Raw Vector of BatteryListener objects; its size going to 1 or to empty drives startup and
     * shutdown in addListener and removeListener.
     */
    private Vector listeners;
    private final Runnable checkTask = new BatteryPoller(this);
    private Handler handler;
    /**
     * Percent thresholds, where 0 disables a level; after settings load, a nonzero yellowThreshold
     * is always above a nonzero redThreshold, because yellow is zeroed otherwise.
     */
    private int yellowThreshold;
    private int redThreshold;
    private boolean showIndicator;
    private boolean pluggedIn;
    private int batteryPercent;
    private AlertLevel currentLevel;
    private boolean charging;
    /**
     * Value of prefBatterySource; 1 additionally schedules checkTask one second after the receiver
     * starts or after switching to it.
     */
    private int source;
    private boolean suppressed;
    private String customReason;
    private SharedPreferences preferences;


    BatteryAlertManager(Context context) {
        listeners = new Vector();
        handler = new Handler();
        yellowThreshold = 0;
        redThreshold = 0;
        pluggedIn = false;
        // 101 marks an unknown level
        batteryPercent = 101;
        currentLevel = AlertLevel.GREEN;
        charging = false;
        source = 0;
        suppressed = false;
        this.context = context;
        preferences = context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
    }

    /**
     * Package-level static accessors let other classes in this package read private state and push
     * readings without public members.
     */
    static Context getContext(BatteryAlertManager manager) {
        return manager.context;
    }

    static Runnable getCheckTask(BatteryAlertManager manager) {
        return manager.checkTask;
    }

    static Handler getHandler(BatteryAlertManager manager) {
        return manager.handler;
    }

    static int getSource(BatteryAlertManager manager) {
        return manager.source;
    }

    static void updateLevel(BatteryAlertManager manager, int level, boolean isCharging, boolean isSuppressed) {
        manager.applyLevel(level, isCharging, isSuppressed);
    }

    static void setPluggedIn(BatteryAlertManager manager, boolean isPluggedIn) {
        manager.notifyPluggedIn(isPluggedIn);
    }

    /**
     * Starting with a receiver already present, or stopping without one, does nothing, so the
     * broadcast receiver is registered and unregistered at most once per cycle.
     */
    private void setReceiverActive(boolean active) {
        if (active && receiver == null) {
            receiver = new BatteryReceiver(this);
            context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            if (source == 1) {
                handler.postDelayed(checkTask, 1000);
            }

            Log.d("RedAlertWallpaper:Battery", "BatteryManager started");
        } else if (!active && receiver != null) {
            context.unregisterReceiver(receiver);

            // The poller is cancelled only if an instance already exists, so stopping never
            // creates one just to cancel it.
            if (DalyBmsPoller.companion.getInstance() != null) {
                DalyBmsPoller.companion.getOrCreateInstance(context).cancel();
            }

            handler.removeCallbacks(checkTask);
            receiver = null;
            // Back to 101 makes isValidLevel false, and it lets the first reading after a restart
            // count as a fall from above every threshold.
            batteryPercent = 101;

            Log.d("RedAlertWallpaper:Battery", "BatteryManager stopped");
        }
    }

    /**
     * Alerts fire only on a crossing against the previous batteryPercent: with red 15 and yellow
     * 30, 20 to 14 gives RED, 40 to 25 gives YELLOW, 25 to 31 gives GREEN, and 14 to 16 gives
     * YELLOW. Red is tested first, so 50 to 10 gives only RED. The second onAlertChanged argument
     * is false when raising and true when lowering.
     */
    private void applyLevel(int level, boolean isCharging, boolean isSuppressed) {
        Iterator iter = listeners.iterator();
        BatteryListener listener;

        suppressed = isSuppressed;
        if (!isSuppressed) {
            if (redThreshold != 0 && level <= redThreshold && batteryPercent > redThreshold) {
                currentLevel = AlertLevel.RED;

                while (iter.hasNext()) {
                    listener = (BatteryListener) iter.next();
                    listener.onAlertChanged(currentLevel, false);
                }
            } else if (yellowThreshold != 0 && level <= yellowThreshold && batteryPercent > yellowThreshold) {
                currentLevel = AlertLevel.YELLOW;

                while (iter.hasNext()) {
                    listener = (BatteryListener) iter.next();
                    listener.onAlertChanged(currentLevel, false);
                }
            } else if (yellowThreshold != 0 && level >= yellowThreshold + 1 && batteryPercent < yellowThreshold + 1) {
                currentLevel = AlertLevel.GREEN;

                while (iter.hasNext()) {
                    listener = (BatteryListener) iter.next();
                    listener.onAlertChanged(currentLevel, true);
                }
            } else if (redThreshold != 0 && level >= redThreshold + 1 && batteryPercent < redThreshold + 1) {
                if (yellowThreshold != 0) {
                    currentLevel = AlertLevel.YELLOW;
                } else {
                    currentLevel = AlertLevel.GREEN;
                }

                while (iter.hasNext()) {
                    listener = (BatteryListener) iter.next();
                    listener.onAlertChanged(currentLevel, true);
                }
            }

            batteryPercent = level;
            charging = isCharging;
        } else {
            charging = false;
        }

        // onBatteryRead goes out after every reading, suppressed or not, whenever a top or bottom
        // indicator setting is 1 or 2.
        if (showIndicator) {
            iter = listeners.iterator();

            while (iter.hasNext()) {
                listener = (BatteryListener) iter.next();
                listener.onBatteryRead();
            }
        }
    }

    /**
     * Only real changes reach listeners; a repeated identical plug state is dropped.
     */
    private void notifyPluggedIn(boolean isPluggedIn) {
        if (pluggedIn != isPluggedIn) {
            pluggedIn = isPluggedIn;
            Iterator iter = listeners.iterator();

            while (iter.hasNext()) {
                BatteryListener alertStatusListener = (BatteryListener) iter.next();
                alertStatusListener.onPluggedInChanged(pluggedIn);
            }
        }
    }

    @Override
    public String describe(boolean flag) {
        String ret = null;

        // Null while GREEN; otherwise a set custom reason replaces the default text.
        if (currentLevel != AlertLevel.GREEN) {
            if (customReason != null) {
                ret = customReason;
            } else if (currentLevel == AlertLevel.YELLOW) {
                ret = "Energy Level Low";
            } else {
                ret = "Energy Level Critical";
            }
        }

        return ret;
    }

    @Override
    public void reset() {
        // Only the reported level is cleared; batteryPercent is kept, so no new alert fires until
        // a later reading crosses a threshold again.
        currentLevel = AlertLevel.GREEN;
    }

    @Override
    public ImageEntry getSettings() {
        return null;
    }

    public AlertLevel getCurrentLevel() {
        return currentLevel;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public boolean isValidLevel() {
        return (batteryPercent >= 0) && (batteryPercent <= 100);
    }

    public boolean isCharging() {
        return charging;
    }

    public boolean isPluggedIn() {
        return pluggedIn;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // All settings are reread on every change whatever the key; only the source switch below
        // depends on key.
        yellowThreshold = preferences.getInt("prefAlarmYellowBattery", 0);
        redThreshold = preferences.getInt("prefAlarmRedBattery", 0);

        // These indicator values are stored as strings; a non-numeric one makes parseInt throw
        // NumberFormatException.
        int topIndicator = Integer.parseInt(preferences.getString("prefTopIndicator", "1"));
        int bottomIndicator = Integer.parseInt(preferences.getString("prefBottomIndicator", "3"));

        showIndicator = topIndicator == 1 || topIndicator == 2 || bottomIndicator == 1 || bottomIndicator == 2;

        if (redThreshold >= yellowThreshold && redThreshold != 0) {
            yellowThreshold = 0;
        }

        // Custom text is used only when prefEnableCustomReasonBattery is false, and an empty text
        // counts as none.
        if (!preferences.getBoolean("prefEnableCustomReasonBattery", true)) {
            customReason = preferences.getString("prefCustomReasonBatteryText", null);
            if (customReason != null && customReason.length() == 0) {
                customReason = null;
            }
        } else {
            customReason = null;
        }

        int newSource = Integer.parseInt(preferences.getString("prefBatterySource", "0"));

        // Scheduling changes only on a real edit of prefBatterySource; the first call with a null
        // key just records source, and setReceiverActive then schedules the task itself.
        if (source != newSource && key != null && key.equals("prefBatterySource")) {
            if (newSource == 1 && receiver != null) {
                handler.postDelayed(checkTask, 1000);
            }
            // Leaving source 1 cancels the poller and any pending check.
            if (source == 1) {
                DalyBmsPoller.companion.getOrCreateInstance(context).cancel();
                handler.removeCallbacks(checkTask);
            }
        }

        source = newSource;
    }

    public boolean isSuppressedState() {
        return suppressed;
    }

    /**
     * Settings are loaded before the receiver starts so that source is known when
     * setReceiverActive decides whether to schedule checkTask.
     */
    public void addListener(BatteryListener listener) {
        listeners.add(listener);
        if (listeners.size() == 1) {
            Log.d("RedAlertWallpaper:Battery", "Starting up");
            preferences.registerOnSharedPreferenceChangeListener(this);
            onSharedPreferenceChanged(preferences, null);
            setReceiverActive(true);
        }
    }

    public void removeListener(BatteryListener listener) {
        // A missing listener is only logged; shutdown still runs if the list is empty.
        if (listeners.remove(listener) == false) {
            Log.e("RedAlertWallpaper:Battery", "Listener to remove not found");
        }

        if (listeners.isEmpty()) {
            Log.d("RedAlertWallpaper:Battery", "Shutting down");
            setReceiverActive(false);
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
}
