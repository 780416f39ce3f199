/*
 * Turns broadcasts from the notification listener service into calls on the
 * NotificationConnector's listeners. Status answers update the connector's running flag. Posted
 * and removed notification broadcasts also mark the service as running. They are then rebuilt from
 * their extras into a PostedNotification and offered to each registered listener in turn until one
 * returns true. The connector's single fallback listener is called only when none did.
 */
package com.veldevik.redalertwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.alert.PostedNotificationListener;

import java.util.Iterator;

/**
 * Receives notification events broadcast by the notification listener service.
 */
class NotificationReceiver extends BroadcastReceiver {
    /**
     * Connector whose listeners and status this receiver reads and updates through its static
     * accessors.
     */
    final NotificationConnector connector;
    
    NotificationReceiver(NotificationConnector connector) {
        super();
        this.connector = connector;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        PostedNotification notification;
        boolean consumed;
        
        //Only process intents if they are directed to our package specifically
        if(intent.getPackage() != null && intent.getPackage().equals(NotificationConnector.getContext(connector).getPackageName())) {
            if (intent.getAction().equals("com.veldevik.redalertwallpaper.intent.action.SERVICESTATUSANS")) {
                // A missing extra reads as false, which marks the service as stopped.
                boolean running = intent.getBooleanExtra("ServiceRunning", false);
                
                Log.d("RedAlertWallpaper:NotificationConnector", "Received service status update. Running: " + running);
                // This ends any pending status request and cancels its timeout, whatever the
                // value.
                NotificationConnector.setServiceRunning(connector, running);
                
            } else if (intent.getAction().equals("com.veldevik.redalertwallpaper.intent.action.NEW_NOTIFICATION")) {
                //New Notification
                NotificationConnector.setServiceRunning(connector, true);
                // Without a package name the event is dropped after the status update; other
                // missing extras fall back to 0, false or null.
                if (intent.getStringExtra("Notification_Package") != null) {
                    // The full extras bundle is passed along so listeners can read fields beyond
                    // the named ones.
                    notification = new PostedNotification(intent.getStringExtra("Notification_Package"), intent.getIntExtra("Notification_ID", 0),
                            intent.getLongExtra("Notification_Timestamp", 0), intent.getStringExtra("Notification_Tag"), intent.getStringExtra("Notification_KEY"),
                            intent.getStringExtra("Notification_GroupKey"), intent.getStringExtra("Notification_Shortcut"), intent.getStringExtra("Notification_Title"),
                            intent.getIntExtra("Notification_Flags", 0), intent.getIntExtra("Notification_Visibility", 0), intent.getStringExtra("Notification_Category"),
                            intent.getBooleanExtra("Notification_CanMarkReadOrReply", false), intent.getExtras());
                    
                    // First consumer wins: a listener that returns true stops the loop, so later
                    // listeners and the fallback never see the event.
                    consumed = false;
                    Iterator iter = NotificationConnector.getListeners(connector).iterator();
                    while (iter.hasNext() && !consumed) {
                        consumed = ((PostedNotificationListener)iter.next()).onNotificationPosted(notification);
                    }
                    
                    if (!consumed) {
                        if (NotificationConnector.getListener(connector) != null) {
                            NotificationConnector.getListener(connector).onNotificationPosted(notification);
                        }
                    }

                }
                
            } else if (intent.getAction().equals("com.veldevik.redalertwallpaper.intent.action.REMOVED_NOTIFICATION")) {
                //Removed notification
                NotificationConnector.setServiceRunning(connector, true);
                if (intent.getStringExtra("Notification_Package") != null) {
                    // Removal events are built without the extras bundle, so listeners get null
                    // there.
                    notification = new PostedNotification(intent.getStringExtra("Notification_Package"), intent.getIntExtra("Notification_ID", 0),
                            intent.getLongExtra("Notification_Timestamp", 0), intent.getStringExtra("Notification_Tag"), intent.getStringExtra("Notification_KEY"),
                            intent.getStringExtra("Notification_GroupKey"), intent.getStringExtra("Notification_Shortcut"), intent.getStringExtra("Notification_Title"),
                            intent.getIntExtra("Notification_Flags", 0), intent.getIntExtra("Notification_Visibility", 0), intent.getStringExtra("Notification_Category"),
                            intent.getBooleanExtra("Notification_CanMarkReadOrReply", false), null);
                    
                    consumed = false;
                    Iterator iter = NotificationConnector.getListeners(connector).iterator();
                    while (iter.hasNext() && !consumed) {
                        // Removals go through onNotificationRemoved, with the same first-consumer-wins
                        // rule.
                        consumed = ((PostedNotificationListener)iter.next()).onNotificationRemoved(notification);
                    }
                    if (!consumed) {
                        if (NotificationConnector.getListener(connector) != null) {
                            NotificationConnector.getListener(connector).onNotificationRemoved(notification);
                        }
                    }
                }
            }
        } else {
            // The intent is only logged at warning level and has no further effect.
            Log.w("RedAlertWallpaper:NotificationConnector", "Received intent from another package, ignoring");
        }
    }
}
