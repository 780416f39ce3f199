/*
 * Turns broadcasts into state changes on OverlayService. Intents addressed to this app's package
 * carry commands: a status request is answered with OverlayRunning true, and an alert-level change
 * updates both service and drawable before re-evaluating the overlay's visibility. A wallpaper
 * shutdown turns only the drawable GREEN. Intents without that package are acted on only if they
 * are the screen on or off actions, which set screenOff and also re-evaluate visibility.
 */
package com.veldevik.redalertwallpaper.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.alert.AlertLevel;

class OverlayStatusReceiver extends BroadcastReceiver {
    final OverlayService service;

    OverlayStatusReceiver(OverlayService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The system's screen broadcasts carry no package, so they fall to the else branch.
        if(intent.getPackage() != null && intent.getPackage().equals(service.getPackageName())) {
            if(intent.getAction().equals("com.veldevik.redalertwallpaper.intent.action.OVERLAYSTATUSREQ")) {
                // Answer the status request
                Intent answer = new Intent("com.veldevik.redalertwallpaper.intent.action.OVERLAYSTATUSANS");
                answer.setPackage(service.getPackageName());
                answer.putExtra("OverlayRunning", true);
                service.sendBroadcast(answer);

            } else if (intent.getAction().equals("com.veldevik.redalertwallpaper.intent.action.OVERLAYALERTLEVEL")) {
                // Same mapping as the saved setting, except that a missing extra defaults to 0 and
                // therefore to GREEN.
                switch (intent.getIntExtra("ExtraAlertlevel", 0)) {
                    case 0:
                        OverlayService.setAlertLevel(service, AlertLevel.GREEN);
                        break;
                    case 1:
                        OverlayService.setAlertLevel(service, AlertLevel.YELLOW);
                        break;
                    default:
                        OverlayService.setAlertLevel(service, AlertLevel.RED);
                        break;
                }
                // The drawable is updated before the refresh, so a newly attached overlay draws
                // the new colour on its first frame.
                OverlayService.getBorderDrawable(service).setAlertLevel(OverlayService.getAlertLevel(service));
                OverlayService.refreshOverlay(service);
            } else if (intent.getAction().equals("com.veldevik.redalertwallpaper.intent.action.OVERLAYWALLPAPERSHUTDOWN")) {
                // Only the drawable changes, and GREEN draws a transparent border. The service's
                // level, and with it whether the overlay stays attached, is left as it was.
                OverlayService.getBorderDrawable(service).setAlertLevel(AlertLevel.GREEN);
                OverlayService.refreshOverlay(service);
            }
        } else {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                OverlayService.setScreenOff(service, false);
                OverlayService.refreshOverlay(service);
                Log.d("RedAlertWallpaper:OverlayService", "Screen On Intent");
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                OverlayService.setScreenOff(service, true);
                OverlayService.refreshOverlay(service);
                Log.d("RedAlertWallpaper:OverlayService", "Screen Off Intent, ScreenState");
            } else Log.w("RedAlertWallpaper:OverlayService", "Received intent from another package, ignoring");
        }
    }
}
