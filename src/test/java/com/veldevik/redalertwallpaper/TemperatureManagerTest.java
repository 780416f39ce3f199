/*
 * Feeds battery-changed broadcasts to a TemperatureManager and records what it reports to its
 * listener. Temperatures travel in tenths of a degree, and thresholds are in whole degrees. Each
 * test first writes thresholds, an indicator code and sometimes a scale into the
 * "redalertsettings" preferences, and only then builds the manager. It then broadcasts, idles the
 * main looper so the receiver runs, and compares the recorded event list, the level and the
 * whole-degree reading. The last test passes the reading through a SignalMeterDrawable and
 * captures the text it draws.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.BatteryManager;
import app.alert.AlertLevel;
import app.alert.TemperatureListener;
import app.alert.SignalMeterDrawable;
import app.alert.StatusItem;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Battery temperature broadcasts through the manager RedAlert builds. */
@RunWith(RobolectricTestRunner.class)
public class TemperatureManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Events arrive in call order and assertions compare whole lists, so the order of a level
     * change and its "redraw" matters.
     */
    private final List<String> events = new ArrayList<>();
    private final TemperatureListener engine = new TemperatureListener() {
        @Override public void onTemperatureRead() { events.add("redraw"); }
        @Override public void onAlertColor(AlertLevel level, boolean falling) { events.add(level + (falling ? " falling" : "")); }
    };

    /**
     * The commit is synchronous so the constructor reads these values; the listener is added after
     * construction, so nothing the constructor reports is recorded.
     */
    private TemperatureManager start(int yellow, int red, String topIndicator) {
        app.getSharedPreferences("redalertsettings", 0).edit().putInt("prefAlarmYellowTemp", yellow)
                .putInt("prefAlarmRedTemp", red).putString("prefTopIndicator", topIndicator).commit();
        TemperatureManager manager = new TemperatureManager(app);
        manager.addListener(engine);
        return manager;
    }

    /**
     * For example, 455 is 45.5 degrees; without idling the main looper the receiver would not have
     * run before the assertions.
     */
    private void temperature(int tenths) {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void batteryTemperatureRaisesTheLevelAndRedrawsTheIndicator() {
        TemperatureManager manager = start(40, 45, "5");
        assertFalse(manager.hasTemperature());
        // 45.5 rounds to 46, which is at or above red 45, so RED is reported before the redraw.
        temperature(455);
        assertEquals(List.of("RED", "redraw"), events);
        assertEquals(46, manager.getLastTemperature());
        assertEquals("Core Temperature Critical", manager.describe(false));
        // 30.1 rounds to 30, which is below yellow 40, so the level drops and the listener is told
        // it is falling.
        temperature(301);
        assertEquals(List.of("RED", "redraw", "GREEN falling", "redraw"), events);
        assertEquals(AlertLevel.GREEN, manager.getAlertState());
    }

    @Test
    public void levelChangesOnlyWhenAThresholdIsCrossed() {
        TemperatureManager manager = start(40, 45, "1");
        // Trace: 39.4→39 stays green, 39.5→40 yellow, 44.4→44 nothing, 45.0 red, 44.9→45 nothing,
        // 44.4→44 yellow falling, 39.4→39 green falling. With code "1" no "redraw" is recorded,
        // unlike code "5" above.
        for (int tenths : new int[] {394, 395, 444, 450, 449, 444, 394})
            temperature(tenths);
        // 39.5 rounds up to 40; 44.9 rounds to 45 and stays red
        assertEquals(List.of("YELLOW", "RED", "YELLOW falling", "GREEN falling"), events);
        assertEquals(39, manager.getLastTemperature());

        // 24 is off, and red at or below yellow turns yellow off
        events.clear();
        app.getSharedPreferences("redalertsettings", 0).edit().putInt("prefAlarmRedTemp", 24).commit();
        // Red is off, so 50 only reaches yellow 40.
        temperature(500);
        app.getSharedPreferences("redalertsettings", 0).edit().putInt("prefAlarmRedTemp", 35).commit();
        // Red 35 is at or below yellow 40, so yellow is off and 30 falls straight to green.
        temperature(300);
        // 42 is at or above red 35, so it goes directly to RED.
        temperature(420);
        assertEquals(List.of("YELLOW", "GREEN falling", "RED"), events);
    }

    @Test
    public void theIndicatorShowsFahrenheitWhenTheScaleSaysSo() {
        // Written before start so the manager's constructor picks up the scale.
        app.getSharedPreferences("redalertsettings", 0).edit().putString("prefTempScale", "1").commit();
        TemperatureManager manager = start(0, 0, "6");
        // 40.0 °C converts to 40 × 9 / 5 + 32 = 104 °F.
        temperature(400);
        // as the engine fills its indicator for code 6
        SignalMeterDrawable indicator = new SignalMeterDrawable(Typeface.DEFAULT);
        indicator.setType(StatusItem.TEMPERATURE, AlertLevel.GREEN, false);
        indicator.setBounds(new Rect(0, 0, 400, 40));
        // The second argument is true while the manager has no reading yet.
        indicator.setValue(manager.getLastTemperature(), !manager.hasTemperature());
        indicator.setFahrenheit(manager.isFahrenheit());
        List<String> texts = new ArrayList<>();
        // Overriding this drawText overload captures strings instead of pixels; the bitmap only
        // gives the canvas a size.
        indicator.draw(new Canvas(Bitmap.createBitmap(400, 40, Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) { texts.add(text); }
        });
        assertEquals(List.of("Temp: 104\u00b0F"), texts);
    }
}
