/*
 * Tells the app's overlay service the wallpaper's alert level and lifecycle through broadcasts
 * addressed only to the app's own package, and records the overlay's running state for the
 * settings screen. The constructor registers the status receiver before it sends the status
 * request, so the answer cannot arrive unheard. setAlertLevel may then be called any number of
 * times. release sends the shutdown notice and unregisters the receiver.
 */
package com.veldevik.redalertwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import app.alert.AlertLevel;

/**
 * <p>Internal interface to the overlay service: tells it the alert level.</p>
 * 
 * <p>Communicates with the service via broadcast intents, like NotificationConnector.</p>
 */
public class OverlayConnector {
    /**
     * Used for every broadcast and for the receiver's registration, so it must stay valid until
     * release.
     */
    private Context context;
    private SharedPreferences preferences;
    private BroadcastReceiver receiver;

    OverlayConnector(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
        // The overlay's status answer is saved for the settings screen.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as false, so an answer without it is stored as not
                // running.
                boolean running = intent.getBooleanExtra("OverlayRunning", false);
                Log.d("RedAlertWallpaper:OverlayConnector", "Overlay status - Running: " + running);
                // commit writes synchronously on the thread running onReceive, which is the main
                // thread because no handler is given.
                preferences.edit().putBoolean("OverlayServiceRunning", running).commit();
            }
        };
        IntentFilter filter = new IntentFilter("com.veldevik.redalertwallpaper.intent.action.OVERLAYSTATUSANS");
        // The export flag exists from API 33; marking the receiver not exported keeps other apps'
        // broadcasts out of it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }

        Intent intent = new Intent("com.veldevik.redalertwallpaper.intent.action.OVERLAYSTATUSREQ");
        // Restricts delivery to components of this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public void setAlertLevel(AlertLevel level) {
        Intent intent = new Intent("com.veldevik.redalertwallpaper.intent.action.OVERLAYALERTLEVEL");
        intent.setPackage(context.getPackageName());
        // The level goes as its int value, so the overlay must map it back; a null level throws
        // here.
        intent.putExtra("ExtraAlertlevel", level.getValue());
        context.sendBroadcast(intent);
    }

    /**
     * Tells the overlay the wallpaper is gone and stops listening for its answers.
     */
    public void release() {
        // Sent on every call, even a repeated one.
        Intent intent = new Intent("com.veldevik.redalertwallpaper.intent.action.OVERLAYWALLPAPERSHUTDOWN");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Nulling the field makes a second release skip unregisterReceiver, which throws for a
            // receiver no longer registered.
            receiver = null;
        }
    }
}
