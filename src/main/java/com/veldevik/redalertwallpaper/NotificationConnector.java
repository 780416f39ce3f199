/*
 * Bridges the app to the notification listener service through broadcasts limited to this package.
 * The constructor restores the last known service status from shared preferences, registers a
 * NotificationReceiver for status answers and for posted or removed notifications, then calls
 * requestStatus. requestStatus sends one request at a time and arms a one-second timeout on the
 * handler. When an answer arrives, the receiver calls setServiceRunning, which disarms the
 * timeout, clears the pending flag and saves any change. The receiver offers notifications to the
 * listeners vector in order, and then to the single fallback listener if none consumed them.
 */
package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import app.alert.PostedNotificationListener;

import java.util.Vector;

/**
 * <p>Internal interface to the notification listener service.</p>
 * 
 * <p>Communicates with the service via broadcast intents.</p>
 */
public class NotificationConnector {
    private Context context;
    private boolean serviceRunning;
    /**
     * True from sending a status request until an answer arrives or something clears it;
     * requestStatus sends nothing while it is set.
     */
    private boolean requestPending;
    private final Runnable timeoutTask;
    /**
     * Raw Vector of PostedNotificationListener, read by NotificationReceiver through getListeners;
     * the order of addition is the order of dispatch.
     */
    private Vector listeners;
    /**
     * Fallback listener, called only when no entry in listeners consumed the event; it may be
     * null.
     */
    private PostedNotificationListener listener;
    private Handler handler;
    private NotificationReceiver receiver;
    private SharedPreferences preferences;

    
    //================================================ Initialization ===================================================
    NotificationConnector(Context context) {
        super();
        timeoutTask = new ConnectorTimeoutTask(this);
        serviceRunning = false;
        requestPending = false;
        listeners = new Vector();
        listener = null;
        // The no-argument Handler binds to the calling thread's Looper, so the connector must be
        // built on a thread that has one, and the timeout runs on that thread.
        handler = new Handler();
        this.context = context;
    	preferences = context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
        Log.d("RedAlertWallpaper:NotificationConnector", "Starting up");
        
        // Starts from the cached status so callers have a value before the service answers the
        // request sent at the end of the constructor.
        serviceRunning = preferences.getBoolean("NotificationListenerServiceRunning", false);
        receiver = new NotificationReceiver(this);
        
        IntentFilter filter = new IntentFilter("com.veldevik.redalertwallpaper.intent.action.SERVICESTATUSANS");
        filter.addAction("com.veldevik.redalertwallpaper.intent.action.NEW_NOTIFICATION");
        filter.addAction("com.veldevik.redalertwallpaper.intent.action.REMOVED_NOTIFICATION");
        
        //We want to receive notices from the service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        
        //Sending request intent to refresh our status
        requestStatus();
    }

    /**
     * These static accessors give NotificationReceiver access to private state.
     */
    static Vector getListeners(NotificationConnector connector) {
        return connector.listeners;
    }
    
    static PostedNotificationListener getListener(NotificationConnector connector) {
        return connector.listener;
    }
    
    static Context getContext(NotificationConnector connector) {
        return connector.context;
    }
    
    static void setRequestPending(NotificationConnector connector, boolean pending) {
        connector.requestPending = pending;
    }
    
    static void setServiceRunning(NotificationConnector connector, boolean running) {
        connector.updateServiceStatus(running);
    }
    
    /**
     * Any answer ends the pending request and cancels the timeout, even when the status is
     * unchanged. Preferences are written only on a real change, and commit writes synchronously.
     */
    private void updateServiceStatus(boolean running) {
        handler.removeCallbacks(timeoutTask);
        requestPending = false;
        if (running != serviceRunning) {
            Log.d("RedAlertWallpaper:NotificationConnector", "New service status - Running: " + running);
            serviceRunning = running;
            
            //Save to preferences.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("NotificationListenerServiceRunning", serviceRunning);
            editor.commit();
        }
    }
    
    //================================================ External Functions ===================================================
    /**
     * Cancel a posted notification.
     */
    public void cancelNotification(PostedNotification pn) {
        Intent intent;
        
        intent = new Intent("com.veldevik.redalertwallpaper.intent.action.CANCEL_NOTIFICATION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("Notification_Package", pn.packageName);
        intent.putExtra("Notification_ID", pn.id);
        // Tag and key extras are added only when present, so the receiving side finds them absent
        // rather than null.
        if (pn.tag != null) {
            intent.putExtra("Notification_Tag", pn.tag);
        }
        if (pn.key != null) {
            intent.putExtra("Notification_KEY", pn.key);
        }
        context.sendBroadcast(intent);
    }
    
    /**
     * Add a listener to receive notifications from the service.
     */
    public void addListener(PostedNotificationListener listen) {
        listeners.add(listen);
    }
    
    /**
     * Shut down the connector. Unregister all listeners and clear.
     */
    public void shutdown() {
        Log.d("RedAlertWallpaper:NotificationConnector", "Shutting down");
        handler.removeCallbacks(timeoutTask);
        requestPending = false;
        listeners.removeAllElements();
        // receiver is set to null after unregistering, so a second shutdown does not unregister it
        // again.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
    
    /**
     * Remove the specified listener from notification callbacks.
     */
    public void removeListener(PostedNotificationListener listen) {
        listeners.remove(listen);
    }
    
    /**
     * Request queuing up new status from the service. Updates are posted to serviceRunning once the
     * status is received.
     */
    public void requestStatus() {
        Intent intent;
        
        // Example: two calls within a second send one broadcast. The second call does nothing
        // until an answer or something else clears requestPending.
        if (!requestPending) {
            intent = new Intent("com.veldevik.redalertwallpaper.intent.action.SERVICESTATUSREQ");
            //Only deliver within our own package
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            handler.postDelayed(timeoutTask, 1000);
            requestPending = true;
        }
    }
    
    public void setListener(PostedNotificationListener listen) {
        listener = listen;
    }

}
