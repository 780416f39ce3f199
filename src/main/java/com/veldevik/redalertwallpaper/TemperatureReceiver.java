/*
 * Receives battery broadcasts and passes the battery temperature, rounded to whole degrees, to its
 * TemperatureManager.
 */
package com.veldevik.redalertwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Log;

class TemperatureReceiver extends BroadcastReceiver {
    final TemperatureManager owner;

    //========================================== OBJECT ===========================================
    TemperatureReceiver(TemperatureManager manager) {
        super();
        owner = manager;
    }

    //======================================== CALLBACKS ==========================================
    @Override
    public void onReceive(Context context, Intent intent) {
        int temp;

        // -1 is the default when the temperature extra is missing; such intents are logged and
        // skipped.
        temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        if (temp == -1) {
            Log.e("RedAlertWallpaper:Temperature", "Temp levels from Intent invalid");
        } else {
            // The extra is in tenths of a degree Celsius; for example, 315 becomes 31.5 and rounds
            // to 32.
            temp = Math.round(temp / 10f);
            TemperatureManager.applyTemperature(owner, temp);
        }
    }
}
