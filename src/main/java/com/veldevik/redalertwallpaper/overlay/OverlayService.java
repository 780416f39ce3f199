/*
 * Runs as an accessibility service that, while the screen is off and the alert level is RED or
 * YELLOW, attaches a screen-sized, untouchable overlay window showing the pulsing alert border.
 * onServiceConnected registers OverlayStatusReceiver, announces itself, loads the last alert level
 * and builds the view and drawable. The receiver then changes screenOff and alertLevel and calls
 * updateOverlayVisibility. While the overlay is attached, animateBorder reposts itself on the
 * handler, stepping the drawable level and invalidating the view, and an optional timed wake lock
 * keeps that loop going with the screen off. onDestroy stops the loop, releases the lock and
 * announces that the overlay is no longer running.
 */
package com.veldevik.redalertwallpaper.overlay;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.RoundedCorner;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.content.ContextCompat;

import app.alert.AlertLevel;
import app.alert.PermissionHelper;

public class OverlayService extends AccessibilityService {

    private OverlayView overlayView;
    private AlertBorderDrawable borderDrawable;
    /**
     * Stored once so that the same instance can be posted and later removed with removeCallbacks.
     */
    private final Runnable animationTask = () -> animateBorder();
    private WindowManager windowManager = null;
    private PowerManager.WakeLock wakeLock;
    private OverlayStatusReceiver statusReceiver;
    private boolean screenOff = false;
    private boolean overlayAdded = false;
    private AlertLevel alertLevel = AlertLevel.GREEN;
    private final Handler handler = new Handler();
    /**
     * Elapsed-realtime deadline after which animateBorder drops the wake lock; 0 means there is no
     * deadline.
     */
    private long wakeLockExpiryMs = 0;
    /**
     * Pause at level 0 between pulses, compared with 35 ms between the 30 frames of one pulse.
     */
    private static int idleDelayMs = 3000;

    /**
     * Package-level static accessors used by OverlayStatusReceiver and OverlayView, which each
     * hold a reference to this service.
     */
    static AlertBorderDrawable getBorderDrawable(OverlayService service) {
        return service.borderDrawable;
    }

    static AlertLevel getAlertLevel(OverlayService service) {
        return service.alertLevel;
    }

    static void setScreenOff(OverlayService service, boolean screenOff) {
        service.screenOff = screenOff;
    }

    static void setAlertLevel(OverlayService service, AlertLevel alertLevel) {
        service.alertLevel = alertLevel;
    }

    static void refreshOverlay(OverlayService service) {
        service.updateOverlayVisibility();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) { }
    @Override public void onInterrupt() { }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(animationTask);
        if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // Send message back and close Receiver
        Intent intent = new Intent("com.veldevik.redalertwallpaper.intent.action.OVERLAYSTATUSANS");
        intent.setPackage(this.getPackageName());
        intent.putExtra("OverlayRunning", false);
        sendBroadcast(intent);
        if(statusReceiver != null) {
            unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        Log.d("RedAlertWallpaper:OverlayService", "OverlayService shut down");
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        statusReceiver  = new OverlayStatusReceiver(this);
        IntentFilter intentFilter = new IntentFilter("com.veldevik.redalertwallpaper.intent.action.OVERLAYSTATUSREQ");
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction("com.veldevik.redalertwallpaper.intent.action.OVERLAYALERTLEVEL");
        intentFilter.addAction("com.veldevik.redalertwallpaper.intent.action.OVERLAYWALLPAPERSHUTDOWN");
        // Not exported: only this app and the system's screen broadcasts reach it.
        ContextCompat.registerReceiver(this, statusReceiver , intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Report that the overlay is running
        Intent intent = new Intent("com.veldevik.redalertwallpaper.intent.action.OVERLAYSTATUSANS");
        intent.setPackage(this.getPackageName());
        intent.putExtra("OverlayRunning", true);
        sendBroadcast(intent);

        SharedPreferences sharedPref = getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
        // Stored codes map 0 to GREEN, 1 to YELLOW, and anything else to RED, including the
        // default 2 when nothing is saved.
        switch (sharedPref.getInt("LastAlert", 2)) {
            case 0:
                alertLevel = AlertLevel.GREEN;
                break;
            case 1:
                alertLevel = AlertLevel.YELLOW;
                break;
            default:
                alertLevel = AlertLevel.RED;
                break;
        }

        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        overlayView = new OverlayView(this, getApplicationContext());

        Point realScreenSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(realScreenSize);
        int x = realScreenSize.x;
        int y = realScreenSize.y;
        // Puts the shorter side in x, so for example 2400 × 1080 becomes 1080 × 2400 whichever way
        // the device is held at connect time.
        if(x > y) { x = realScreenSize.y; y = realScreenSize.x; }

        WindowManager.LayoutParams overlayLayoutParams = new WindowManager.LayoutParams(
                x,
                y,
                0,
                0,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,    //draw over notification bar
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |        //without that, overlay take all touch events
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |       //ignore safe areas at display boarders
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                PixelFormat.TRANSLUCENT);

        overlayLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        overlayView.setLayoutParams( overlayLayoutParams );

        // Must exist before the view draws or the receiver forwards a level, since both read it
        // through getBorderDrawable.
        borderDrawable = new AlertBorderDrawable();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            RoundedCorner topLeftCorner = windowManager.getDefaultDisplay().getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
            // null when the display has no rounded corner there
            if (topLeftCorner != null) {
                borderDrawable.setCornerRadius(topLeftCorner.getRadius());
            }
        }
        // These bounds fix the stroke width for the service's lifetime; for example, a 1080 px
        // width gives 11 px.
        borderDrawable.setBounds(0,0,x,y);
        borderDrawable.setAlertLevel(alertLevel);

        Log.d("RedAlertWallpaper:OverlayService", "OverlayService started");

    }

    private void animateBorder() {
        // The level cycles 1, 2, … 30 and then wraps to 0. One full cycle takes about 30 × 35 ms
        // plus a 3000 ms rest, roughly 4 s.
        borderDrawable.setLevel( borderDrawable.getLevel() == 30 ? 0 : borderDrawable.getLevel() + 1 );
        if(borderDrawable.getLevel() == 0){
            // Stop force animation after time expires
            if (wakeLockExpiryMs > 0 && android.os.SystemClock.elapsedRealtime() > wakeLockExpiryMs) {
                wakeLockExpiryMs = 0;
                if(wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                    Log.d("RedAlertWallpaper:OverlayService", "Releasing force animation wakelock after timeout");
                }
            }
            handler.postDelayed(animationTask, idleDelayMs);
        } else handler.postDelayed(animationTask, 35);
        // postInvalidate makes OverlayView.onDraw run with the new level.
        overlayView.postInvalidate(); // Overlay View onDraw
    }
    
    private void updateOverlayVisibility() {

        // The overlay is shown only when the screen is off and the level is RED or YELLOW; any
        // other combination removes it.
        boolean overlayMustBeVisible = screenOff && (alertLevel == AlertLevel.RED || alertLevel == AlertLevel.YELLOW);

        if (overlayMustBeVisible && !overlayAdded) {
            try {
                windowManager.addView(overlayView, overlayView.getLayoutParams());
            } catch (Exception e) {
                Log.e("RedAlertWallpaper:OverlayService", "adding view failed "+ e.getMessage());
            }
            overlayAdded = true;
            // Each attach restarts the pulse from the steady level-0 frame.
            borderDrawable.setLevel(0);

            // Converts the setting from minutes to ms, for example 5 to 300000 ms; 0 or a missing
            // value means no wake lock.
            long expiryTime = getSharedPreferences("redalertsettings",  Context.MODE_PRIVATE).getInt("prefAodWakelockMins", 0) * 60 * 1000L;
            Context context = getApplicationContext();
            if(expiryTime>0) {
                // The lock is created once and reused across later attach cycles.
                if (wakeLock == null && PermissionHelper.hasPermissions(new String[] {Manifest.permission.WAKE_LOCK}, context)) {
                    wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RedAlertWallpaper:OverlayService1");
                }
                if ( wakeLock != null && !wakeLock.isHeld()) {
                    wakeLockExpiryMs = android.os.SystemClock.elapsedRealtime() + expiryTime;
                    // The timeout is 10 s past the deadline, longer than one roughly 4 s animation
                    // cycle. The level-0 check therefore normally releases the lock first, and the
                    // system timeout follows only if it does not.
                    wakeLock.acquire(expiryTime + 10*1000L);
                    Log.d("RedAlertWallpaper:OverlayService", "Acquired Wakelook to animate for " + expiryTime / 1000L + " seconds");
                }
            } else wakeLockExpiryMs = 0;

            // Starts the animation loop, which runs until the overlay is removed or the service is
            // destroyed.
            handler.post(animationTask);
        } else if (!overlayMustBeVisible && overlayAdded) {
            try {
                windowManager.removeView(overlayView);
            } catch (Exception e) {
                Log.e("RedAlertWallpaper:OverlayService", "removing view failed "+ e.getMessage());
            }
            overlayAdded = false;
            // Stopping the loop, releasing the lock and clearing the deadline let a later attach
            // start a fresh wake-lock period.
            handler.removeCallbacks(animationTask);
            if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            wakeLockExpiryMs = 0;
        }
    }
}
