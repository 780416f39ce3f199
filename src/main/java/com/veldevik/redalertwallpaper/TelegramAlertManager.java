/*
 * Turns Telegram message notifications into an alert level for registered alert listeners. Adding
 * the first listener registers for preference changes and loads the settings; this starts or stops
 * listening on the NotificationConnector depending on the enable preference. Removing the last
 * listener unregisters and stops. Each message notification that passes the sender filters raises
 * a count, which is compared with the yellow and red thresholds, and listeners are told only when
 * the level changes. describe builds the text for a non-green level, and reset returns to GREEN
 * and can cancel the last notification.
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

public class TelegramAlertManager implements SharedPreferences.OnSharedPreferenceChangeListener, PostedNotificationListener, AlertProvider {
    private SharedPreferences preferences;
    private boolean telegramEnabled;
    
    /**
     * A threshold of 0 disables that level; onSharedPreferenceChanged also sets yellow to zero
     * when red is enabled and not above it.
     */
    private int redThreshold;
    private int yellowThreshold;
    private boolean showName;
    private boolean dismissNotifications;
    /**
     * Lowercased words separated by spaces; an empty value means no filtering.
     */
    private String includeFilter;
    private String excludeFilter;
    private String customReason;
    
    private Context context;
    private Vector listeners;
    private AlertLevel alertLevel;
    /**
     * True while registered with the connector; start and stop check it so that registration
     * happens at most once.
     */
    private boolean active;
    private NotificationConnector connector;
    
    /**
     * Number of messages counted since the last reset.
     */
    private int count;
    /**
     * Sender of the only message counted so far, cut to 15 characters, or null once a second
     * message is counted.
     */
    private String lastSender;
    
    private PostedNotification lastNotification;
    
    private final Runnable clearRunnable;
    private Handler handler;
    
    TelegramAlertManager(Context context, NotificationConnector connector) {
        super();
        clearRunnable = new TelegramDismissTask(this);
        listeners = new Vector();
        alertLevel = AlertLevel.GREEN;
        active = false;
        customReason = null;
        this.connector = null;
        count = 0;
        lastSender = null;
        
        this.context = context;
        preferences = context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
        this.connector = connector;
        // Bound to the constructing thread's Looper; clearRunnable is posted to it and removed
        // from it.
        handler = new Handler();
    }
    
    /**
     * These static accessors give the dismiss task access to private state.
     */
    static Vector getListeners(TelegramAlertManager manager) {
        return manager.listeners;
    }

    static AlertLevel getAlertLevel(TelegramAlertManager manager) {
        return manager.alertLevel;
    }
    
    static void setAlertLevel(TelegramAlertManager manager, AlertLevel level) {
        manager.alertLevel = level;
    }

    static void setLastNotification(TelegramAlertManager manager, PostedNotification last) {
        manager.lastNotification = last;
    }
    
    static void setCount(TelegramAlertManager manager, int newCount) {
        manager.count = newCount;
    }

    static void setLastSender(TelegramAlertManager manager, String sender) {
        manager.lastSender = sender;
    }
    
    /**
     * Detaches from the connector and resets state, so a later start begins from GREEN with a
     * count of zero.
     */
    private void stop() {
        if (active) {
            Log.d("RedAlertWallpaper:TelegramAlertManager", "Stopping");
            connector.removeListener(this);
            reset();
            active = false;
        }
    }
    
    private void start() {
        if (!active) {
            // Without a connector the manager stays inactive.
            if (hasConnector()) {
                connector.addListener(this);
                active = true;
                Log.d("RedAlertWallpaper:TelegramAlertManager", "Started up");
            }
        }
    }
    
    @Override
    public String describe(boolean overlay) {
        String str = null;
        
        // Returns null while GREEN. Example: with a count of 3, no custom reason and no overlay
        // name, the text is "3 New Telegrams". The overlay shows the sender instead only when
        // showName is on and a single sender is known.
        if (alertLevel != AlertLevel.GREEN) {
            if (overlay && showName && lastSender != null && lastSender.length() > 0) {
                //When showing overlay
                str = lastSender;
            } else if (customReason != null) {
                str = customReason;
            } else if (count == 1) {
                str = "New Telegram Transmission";
            } else {
                str = count + " New Telegrams";
            }
        }
        
        return str;
    }
    
    /**
     * Removing a Telegram notification schedules clearRunnable one second later; a message counted
     * or a reset within that second removes it first. Returning true keeps other listeners from
     * seeing the removal.
     */
    @Override
    public boolean onNotificationRemoved(PostedNotification pn) {
        // This listener only handles Telegram.
        if (pn.packageName.equalsIgnoreCase("org.telegram.messenger")) {
            Log.d("RedAlertWallpaper:TelegramAlertManager", "Dismissed Message Notification, delayed");
            handler.removeCallbacks(clearRunnable);
            handler.postDelayed(clearRunnable, 1000L);            

            return true;
        }
        return false;
    }
    
    @Override
    public void reset() {
        // The level is set to GREEN without notifying listeners. The last notification is
        // cancelled through the connector only when dismissal is enabled.
        alertLevel = AlertLevel.GREEN;
        if (dismissNotifications && hasConnector()) {
            if (lastNotification != null) {
                Log.d("RedAlertWallpaper:TelegramAlertManager", "Cancelling Notifications");
                connector.cancelNotification(lastNotification);
            }
        }
        count = 0;
        lastNotification = null;
        lastSender = null;
        // Also drops any pending delayed clear.
        handler.removeCallbacks(clearRunnable);        
    }
    
    @Override
    public boolean onNotificationPosted(PostedNotification pn) {
    	String sender;
    	String lowerSender;
    	boolean passedFilter;
    	
        // This listener only handles Telegram.
        if (pn.packageName.equalsIgnoreCase("org.telegram.messenger")) {
        	//Telegram
        	if ("msg".equals(pn.category) && pn.canMarkReadOrReply) {
        		sender = null;
        		
            	if (pn.title != null && !pn.title.isEmpty()) {
            		sender = pn.title.trim();
            	}
            	// Notifications without a usable title are consumed without changing the count.
            	if (sender == null || sender.length() == 0) {
            		Log.w("RedAlertWallpaper:TelegramAlertManager", "Unhandled Notification - can't get sender.");
            		return true;
            	}

        		//Check against filters
            	passedFilter = true;
            	lowerSender = sender.toLowerCase();
            	
            	//Check against the include filter
            	if (includeFilter != null && !includeFilter.trim().isEmpty() && !lowerSender.isEmpty()) {
            		passedFilter = false;
            		String[] include = includeFilter.trim().split("[ ]+");
            		for (String filter : include) {
            			if (lowerSender.contains(filter)) {
            				passedFilter = true;
            				break;
            			}
            		}
            	}
            	//Check against the exclude filter
            	if (passedFilter && excludeFilter != null && !excludeFilter.trim().isEmpty() && !lowerSender.isEmpty()) {
            		String[] exclude = excludeFilter.trim().split("[ ]+");
            		for (String filter : exclude) {
            			if (lowerSender.contains(filter)) {
            				passedFilter = false;
            				break;
            			}
            		}
            	}
            		
            	if (passedFilter) {
            		Log.d("RedAlertWallpaper:TelegramAlertManager", "New Telegram message passed filter - Sender: "
            				+ sender);
            		count++;
            		// Example: a first message from "A very long group name" stores "A very long
            		// gro". A second message sets lastSender to null, so describe falls back to
            		// the count.
            		if (count == 1) {
            			lastSender = pn.title.trim();
            			if (lastSender.length() > 15) {
            				lastSender = lastSender.substring(0, 15);
            			}
            		} else {
            			lastSender = null;
            		}
            		
            		// A new message cancels any pending clear started by a removal.
            		handler.removeCallbacks(clearRunnable);
            		lastNotification = pn;
            		
            		Log.d("RedAlertWallpaper:TelegramAlertManager", "New Telegram Messages: " + count
            				+ " Last Sender: " + lastSender);
            		
            		Iterator iter = listeners.iterator();
            		//Check alert levels.
            		if (redThreshold > 0 && count >= redThreshold) {
            			if (alertLevel != AlertLevel.RED) {
            				alertLevel = AlertLevel.RED;
            				while (iter.hasNext()) {
            					((AlertProviderListener)iter.next()).onAlertLevelChanged(AlertLevel.RED, false, this);
            				}
            				return true;
            			}
            		}
            		if (yellowThreshold > 0 && count >= yellowThreshold) {
            			if (alertLevel != AlertLevel.RED && alertLevel != AlertLevel.YELLOW) {
            				alertLevel = AlertLevel.YELLOW;
            				while (iter.hasNext()) {
            					((AlertProviderListener)iter.next()).onAlertLevelChanged(AlertLevel.YELLOW, false, this);
            				}
            				return true;
            			}
            		}
            		//If counts are lower than threshold...
            		if (yellowThreshold > 0 && count < yellowThreshold) {
            			if (alertLevel != AlertLevel.GREEN) {
            				alertLevel = AlertLevel.GREEN;
            				while (iter.hasNext()) {
            					((AlertProviderListener)iter.next()).onAlertLevelChanged(AlertLevel.GREEN, true,  this);
            				}
            				return true;
            			}
            		}
            		if (redThreshold > 0 && count < redThreshold) {
            			if (alertLevel != AlertLevel.YELLOW && alertLevel != AlertLevel.GREEN) {
            				// Dropping below red goes to YELLOW only if yellow is enabled,
            				// otherwise to GREEN.
            				if (yellowThreshold != 0) {
            					alertLevel = AlertLevel.YELLOW;
            				} else {
            					alertLevel = AlertLevel.GREEN;
            				}
            				while (iter.hasNext()) {
            					((AlertProviderListener)iter.next()).onAlertLevelChanged(alertLevel, true,  this);
            				}
            			}
            		}
            	} else {
            		Log.d("RedAlertWallpaper:TelegramAlertManager", "Telegram message ignored due to filter - Sender: "
            				+ sender);
            	}            	
        	} else {
        		Log.d("RedAlertWallpaper:TelegramAlertManager", "Unhandled Telegram Notification - ID: "
        				+ pn.id + " Cat: " + pn.category);
        		
        	}
            // Every Telegram notification is consumed, whether counted or not, so other listeners
            // never receive it.
            return true;
        }
        
        return false;
    }
    
    @Override
    public ImageEntry getSettings() {
        // This provider supplies no image settings.
        return null;
    }
    
    public AlertLevel getAlertLevel() {
        return alertLevel;
    }
    
    public boolean hasConnector() {
        return connector != null;
    }
    
    /**
     * Ignored without a connector. A duplicate is logged but still added, so it has to be removed
     * twice.
     */
    public void addListener(AlertProviderListener listener) {
        if (!hasConnector()) {
            return;
        }
        if (listeners.contains(listener)) {
            Log.e("RedAlertWallpaper:TelegramAlertManager", "Trying to double add listener");
        }
        
        listeners.add(listener);
        
        // The first listener triggers a settings load with a null key, and that load also calls
        // start or stop.
        if (listeners.size() == 1) {
            Log.d("RedAlertWallpaper:TelegramAlertManager", "Preparing to start");
            //First listener registered, start.
            preferences.registerOnSharedPreferenceChangeListener(this);
            this.onSharedPreferenceChanged(preferences, null);
        }
    }
    
    /**
     * Reads every setting on each change, whatever the key. Example: yellow 3 and red 2 gives a
     * yellow of 0, so only red is used; a red of 0 keeps yellow as set.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        telegramEnabled = preferences.getBoolean("prefTelegramEnable", false);
        showName = preferences.getBoolean("prefTelegramShowName", true);
        dismissNotifications = preferences.getBoolean("prefTelegramDismissNotifications", false);

        //Filters
        includeFilter = preferences.getString("prefTelegramIncludeFilter", "").toLowerCase();
        excludeFilter = preferences.getString("prefTelegramExcludeFilter", "").toLowerCase();

        //Alert levels
        yellowThreshold = preferences.getInt("prefAlarmYellowTelegram", 1);
        redThreshold = preferences.getInt("prefAlarmRedTelegram", 2);
        // If red is enabled and not above yellow, disable yellow.
        if (redThreshold <= yellowThreshold && redThreshold != 0) {
            yellowThreshold = 0;
        }
        
        //Customization
        if (!preferences.getBoolean("prefEnableCustomReasonTelegram", true)) {
            customReason = preferences.getString("prefCustomReasonTelegramText", null);
            if (customReason != null && customReason.length() == 0) {
                customReason = null;
            }
        } else {
            customReason = null;
        }
        
        // start and stop each return early if already in that state, so repeated preference
        // changes have no further effect.
        if (telegramEnabled) {
            start();
        } else {
            stop();
        }
    }
    
    public void removeListener(AlertProviderListener listener) {
        if (!hasConnector()) {
            return;
        }
        // An unknown listener is logged, and the manager still stops if the vector is empty
        // afterwards.
        if (!listeners.remove(listener)) {
            Log.e("RedAlertWallpaper:TelegramAlertManager", "Listener to remove not found");
        }
        
        // After the last listener leaves, preference changes are no longer tracked until the next
        // addListener.
        if (listeners.isEmpty()) {
            Log.d("RedAlertWallpaper:TelegramAlertManager", "Shutting down");
            //Last listener deregistered, stop.
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            
            stop();
        }
    }
}
