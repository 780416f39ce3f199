/*
 * Counts incoming Snapchat chat and snap notifications from a NotificationConnector and maps the
 * count to GREEN, YELLOW or RED alert levels for AlertProviderListener objects. Listeners can
 * register only when a connector was supplied. The first listener loads settings and subscribes to
 * preference changes. The manager attaches itself to the connector only while prefSnapchatEnable
 * is true. Each accepted message raises count, keeps the newest notification for later cancelling
 * and drops any pending dismiss. Removing a Snapchat notification schedules dismissRunnable one
 * second later, while reset and stop clear the count, sender and level at once.
 */
package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import app.alert.AlertLevel;
import app.alert.AlertProviderListener;
import app.alert.PostedNotificationListener;
import app.alert.AlertProvider;

import java.util.Iterator;
import java.util.Vector;

public class SnapchatAlertManager implements android.content.SharedPreferences.OnSharedPreferenceChangeListener, PostedNotificationListener, AlertProvider {
    /**
     * Posted one second after a Snapchat notification is removed; an accepted message or a reset
     * takes it off the handler before it runs.
     */
    private final Runnable dismissRunnable = new SnapchatDismissTask(this);
    private Context context;
    /**
     * True while registered with the connector; guards start and stop against double registration
     * or removal.
     */
    private boolean active;
    private Vector listeners;
    private boolean enabled;
    private boolean showSenderName;
    private boolean dismissNotifications;
    /**
     * Message counts that raise YELLOW and RED; 0 disables a level, and yellowCount is zeroed when
     * it is not below a nonzero redCount.
     */
    private int yellowCount;
    private int redCount;
    private String includeFilter;
    private String excludeFilter;
    private String customReason;
    private NotificationConnector connector;
    private AlertLevel level;
    private int count;
    private String lastSender;
    private Handler handler;
    private PostedNotification lastNotification;
    private SharedPreferences preferences;

    SnapchatAlertManager(Context context, NotificationConnector connector) {
        listeners = new Vector();
        level = AlertLevel.GREEN;
        active = false;
        customReason = null;
        this.connector = null;
        count = 0;
        lastSender = null;
        this.context = context;
        preferences = context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
        this.connector = connector;
        handler = new Handler();
    }

    /**
     * Package-level static accessors let other classes in this package read and change private
     * alert state.
     */
    static Vector<AlertProviderListener> getListeners(SnapchatAlertManager manager) {
        return manager.listeners;
    }

    static AlertLevel getAlertLevel(SnapchatAlertManager manager) {
        return manager.level;
    }

    static void setAlertLevel(SnapchatAlertManager manager, AlertLevel level) {
        manager.level = level;
    }

    static void setLastNotification(SnapchatAlertManager manager, PostedNotification notification) {
        manager.lastNotification = notification;
    }

    static void setCount(SnapchatAlertManager manager, int count) {
        manager.count = count;
    }

    static void setLastSender(SnapchatAlertManager manager, String sender) {
        manager.lastSender = sender;
    }

    /**
     * Registers with the connector at most once, and only when a connector exists.
     */
    private void start() {
        if (!active && isConnected()) {
            connector.addListener(this);
            active = true;
            Log.d("RedAlertWallpaper:SnapchatAlertManager", "Started up");
        }
    }

    private void stop() {
        if (active) {
            Log.d("RedAlertWallpaper:SnapchatAlertManager", "Stopping");
            connector.removeListener(this);
            // reset runs before active is cleared, so when dismissNotifications is set the stored
            // notification is still cancelled through the connector.
            reset();
            active = false;
        }
    }

    /**
     * Returns null while GREEN. With withName set it prefers the sender name, but only when a
     * single message is pending, because lastSender is cleared from the second message on.
     */
    @Override
    public String describe(boolean withName) {
        String ret = null;

        if (level != AlertLevel.GREEN) {
            if (withName && showSenderName && lastSender != null && lastSender.length() > 0) {
                ret = lastSender;
            } else if (customReason != null) {
                ret = customReason;
            } else if (count == 1) {
                ret = "New Snapchat Transmission";
            } else {
                ret = count + " New Snapchats";
            }
        }

        return ret;
    }

    /**
     * Only the package is checked, so removing any Snapchat notification schedules the dismiss;
     * removing and reposting the runnable means a burst of removals within one second runs it
     * once.
     */
    @Override
    public boolean onNotificationRemoved(PostedNotification n) {
        if (!n.packageName.equalsIgnoreCase("com.snapchat.android")) return false;

        Log.d("RedAlertWallpaper:SnapchatAlertManager", "Dismissed Message Notification, delayed");
        handler.removeCallbacks(dismissRunnable);
        handler.postDelayed(dismissRunnable, 1000);

        return true;
    }

    @Override
    public void reset() {
        level = AlertLevel.GREEN;
        // Only the newest accepted notification is cancelled, and only when dismissNotifications
        // is set.
        if (dismissNotifications && isConnected() && lastNotification != null) {
            Log.d("RedAlertWallpaper:SnapchatAlertManager", "Cancelling Notifications");
            connector.cancelNotification(lastNotification);
        }
        count = 0;
        lastNotification = null;
        lastSender = null;
        // Dropping a pending dismiss keeps it from running after this reset.
        handler.removeCallbacks(dismissRunnable);
    }

    @Override
    public boolean onNotificationPosted(PostedNotification n) {
        if (!n.packageName.equalsIgnoreCase("com.snapchat.android")) return false;

        // Only group keys containing chat~, chat_reply~ or SNAP- count as messages; other Snapchat
        // notifications are logged below yet still reported as handled.
        if (n.groupKey != null && (n.groupKey.contains("chat~") || n.groupKey.contains("chat_reply~") || n.groupKey.contains("SNAP-"))) {
            String sender = null;

            // The trimmed title is preferred as sender; the key is used only when the title is
            // null or empty.
            if (n.title != null && !n.title.isEmpty()) {
                sender = n.title.trim();
            } else if (n.key != null && !n.key.isEmpty()) {
                // Fall back to the second field of the pipe-separated key
                String[] pcs = n.key.split("\\|");
                // The key must split into more than three fields, so a|b|c yields no sender.
                if (pcs.length > 3) {
                    sender = pcs[1];
                }
            }

            // A message without a sender is not counted.
            if (sender == null || sender.length() == 0) {
                Log.w("RedAlertWallpaper:SnapchatAlertManager", "Unhandled Notification - can't get sender.");
                return true;
            }

            // Filters are lowercased when loaded, so matching is a case-insensitive substring test
            // per space-separated word.
            String senderLwr = sender.toLowerCase();

            boolean passesFilter = false;

            // An empty include filter accepts every sender; otherwise one matching word is enough,
            // e.g. include "ann bob" accepts Annabel because annabel contains ann.
            if (includeFilter == null || includeFilter.trim().isEmpty() || senderLwr.isEmpty()) {
                passesFilter = true;
            } else {
                String[] filters = includeFilter.trim().split("[ ]+");

                for (String word : filters) {
                    if (senderLwr.contains(word)) {
                        passesFilter = true;
                        break;
                    }
                }
            }

            if (passesFilter) {
                // The exclude filter then rejects a sender containing any of its words: with
                // exclude "bel", Annabel is dropped even after passing the include filter.
                if (excludeFilter != null && !excludeFilter.trim().isEmpty() && !senderLwr.isEmpty()) {
                    String[] filters = excludeFilter.trim().split("[ ]+");

                    for (String word : filters) {
                        if (senderLwr.contains(word)) {
                            passesFilter = false;
                            break;
                        }
                    }
                }
            }

            if (!passesFilter) {
                Log.d("RedAlertWallpaper:SnapchatAlertManager", "Snapchat message ignored due to filter - Sender: " + sender);
                return true;
            }

            Log.d("RedAlertWallpaper:SnapchatAlertManager", "New Snapchat message passed filter - Sender: " + sender);

            int newCount = count + 1;
            // Only the first message of a run stores a sender, cut to 15 characters.
            if (newCount == 1) {
                lastSender = sender;
                if (lastSender.length() > 15) {
                    lastSender = lastSender.substring(0, 15);
                }
            } else {
                lastSender = null;
            }

            // Cancelling the pending dismiss means a removal followed within one second by a new
            // message does not clear the alert.
            handler.removeCallbacks(dismissRunnable);
            count = newCount;
            lastNotification = n;
            Log.d("RedAlertWallpaper:SnapchatAlertManager", "New Snapchat Messages: " + newCount + " Last Sender: " + lastSender);

            Iterator iter = listeners.iterator();
            AlertProviderListener listener;

            // Listeners hear only level changes. With the defaults of yellow 1 and red 2, the
            // first message gives YELLOW, the second RED, and later ones nothing. The last two
            // branches lower a raised level when newCount is under a threshold, e.g. YELLOW with
            // yellow changed to 5 and red to 8 becomes GREEN on the second message.
            if (redCount > 0 && newCount >= redCount && level != AlertLevel.RED) {
                level = AlertLevel.RED;
                while (iter.hasNext()) {
                    listener = (AlertProviderListener) iter.next();
                    listener.onAlertLevelChanged(AlertLevel.RED, false, this);
                }
            } else if (yellowCount > 0 && newCount >= yellowCount && level != AlertLevel.YELLOW && level != AlertLevel.RED) {
                level = AlertLevel.YELLOW;
                while (iter.hasNext()) {
                    listener = (AlertProviderListener) iter.next();
                    listener.onAlertLevelChanged(AlertLevel.YELLOW, false, this);
                }
            } else if (yellowCount > 0 && newCount < yellowCount && level != AlertLevel.GREEN) {
                level = AlertLevel.GREEN;
                while (iter.hasNext()) {
                    listener = (AlertProviderListener) iter.next();
                    listener.onAlertLevelChanged(AlertLevel.GREEN, true, this);
                }
            } else if (redCount > 0 && newCount < redCount && level != AlertLevel.YELLOW && level != AlertLevel.GREEN) {
                if (yellowCount != 0) {
                    level = AlertLevel.YELLOW;
                } else {
                    level = AlertLevel.GREEN;
                }

                while (iter.hasNext()) {
                    listener = (AlertProviderListener) iter.next();
                    listener.onAlertLevelChanged(level, true, this);
                }
            }
        } else {
            Log.d("RedAlertWallpaper:SnapchatAlertManager", "Unhandled Snapchat Notification - ID: " + n.id + " Groupskey: " + n.groupKey);
        }

        return true;
    }

    @Override
    public ImageEntry getSettings() {
        return null;
    }

    public AlertLevel getAlertLevel() {
        return level;
    }

    /**
     * Connected only means a connector was supplied; both listener methods return without action
     * otherwise.
     */
    public boolean isConnected() {
        return connector != null;
    }

    public void addListener(AlertProviderListener listener) {
        if (!isConnected()) {
            return;
        } else {
            // A duplicate is logged and still added to the list.
            if (listeners.contains(listener)) {
                Log.e("RedAlertWallpaper:SnapchatAlertManager", "Trying to double add listener");
            }

            listeners.add(listener);
            // The first listener loads settings and subscribes; start follows only if the settings
            // enable the provider.
            if (listeners.size() == 1) {
                Log.d("RedAlertWallpaper:SnapchatAlertManager", "Preparing to start");

                preferences.registerOnSharedPreferenceChangeListener(this);
                onSharedPreferenceChanged(preferences, null);
            }

            return;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        // All settings are reread on every change, whatever the key.
        enabled = preferences.getBoolean("prefSnapchatEnable", false);
        showSenderName = preferences.getBoolean("prefSnapchatShowName", true);
        dismissNotifications = preferences.getBoolean("prefSnapchatDismissNotifications", false);
        includeFilter = preferences.getString("prefSnapchatIncludeFilter", "").toLowerCase();
        excludeFilter = preferences.getString("prefSnapchatExcludeFilter", "").toLowerCase();
        yellowCount = preferences.getInt("prefAlarmYellowSnapchat", 1);
        redCount = preferences.getInt("prefAlarmRedSnapchat", 2);

        // With red at or below yellow, yellow is dropped: red 1 and yellow 3 leave only red at 1.
        if (redCount <= yellowCount && redCount != 0) {
            yellowCount = 0;
        }

        // Custom text is used only when prefEnableCustomReasonSnapchat is false, and an empty text
        // counts as none.
        if (!preferences.getBoolean("prefEnableCustomReasonSnapchat", true)) {
            customReason = preferences.getString("prefCustomReasonSnapchatText", null);
            if (customReason != null && customReason.length() == 0) {
                customReason = null;
            }
        } else {
            customReason = null;
        }

        // Toggling the enable setting attaches or detaches at once, and disabling also clears
        // count and level through stop.
        if (enabled) {
            start();
        } else {
            stop();
        }
    }

    public void removeListener(AlertProviderListener listener) {
        if (!isConnected()) {
            return;
        } else {
            if (listeners.remove(listener) == false) {
                Log.e("RedAlertWallpaper:SnapchatAlertManager", "Listener to remove not found");
            }

            // Once the last listener leaves, preference changes are ignored and the manager
            // detaches from the connector.
            if (listeners.isEmpty()) {
                Log.d("RedAlertWallpaper:SnapchatAlertManager", "Shutting down");

                preferences.unregisterOnSharedPreferenceChangeListener(this);
                stop();
            }

            return;
        }
    }
}
