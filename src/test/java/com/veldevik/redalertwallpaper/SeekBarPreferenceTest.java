/*
 * Opens the settings activity with RedAlert set as the wallpaper component, then builds each
 * slider's row from its preference. Tests check the value text, the saved int and the bar position
 * before and after one d-pad step. The row is the first child of the preference's view, with
 * title, bar and value text as children 0, 1 and 2.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sliders of the settings screen: the value text each unit shows, and the int each saves. */
@RunWith(RobolectricTestRunner.class)
public class SeekBarPreferenceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Prefs prefs;

    @Before
    public void openSettings() throws Exception {
        // setWallpaperComponent requires this permission, so it is granted before the call.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, RedAlert.class));
        prefs = Robolectric.buildActivity(Prefs.class).setup().get();
    }

    /** The slider row as the list shows it: title, bar, value text. */
    private ViewGroup row(String key) {
        ViewGroup view = (ViewGroup) prefs.findPreference(key).getView(null, prefs.getListView());
        return (ViewGroup) view.getChildAt(0);
    }

    private static String text(ViewGroup row) {
        return ((TextView) row.getChildAt(2)).getText().toString();
    }

    /** One step to the right, as the d-pad moves a focused bar. */
    private static void stepRight(ViewGroup row) {
        // The key goes to the bar (child 1), which moves by its key increment as a focused bar
        // does.
        row.getChildAt(1).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    private int saved(String key) {
        // Mode 0 is MODE_PRIVATE, and -1 means nothing was saved.
        return app.getSharedPreferences("redalertsettings", 0).getInt(key, -1);
    }

    @Test
    public void percentSliderShowsItsValueAndSavesTheUsersMove() {
        ViewGroup speed = row("prefSpeed");
        assertEquals("50%", text(speed));
        stepRight(speed); // 100 / 20 per step
        // 50 plus one step of 5 gives 55, which the text, the saved value and the bar all show.
        assertEquals("55%", text(speed));
        assertEquals(55, saved("prefSpeed"));
        assertEquals(55, ((SeekBar) speed.getChildAt(1)).getProgress());
    }

    @Test
    public void valueTextPerUnit() {
        ViewGroup minutes = row("prefAodWakelockMins");
        assertEquals("Off", text(minutes)); // zero is off
        stepRight(minutes);
        // From zero ("Off"), one step lands on 3.
        assertEquals("3", text(minutes));
        assertEquals(3, saved("prefAodWakelockMins"));

        ViewGroup temperature = row("prefAlarmRedTemp");
        assertEquals("Off", text(temperature)); // its lowest value, 24, is off
        stepRight(temperature);
        // 26 degrees C is 78.8 degrees F, shown rounded to 79.
        assertEquals("26\u00B0C\n79\u00B0F", text(temperature));
        assertEquals(26, saved("prefAlarmRedTemp"));

        // exponential: the bar runs over the square root; hours from 99 minutes on
        ViewGroup cycle = row("prefWallpaperCycleDelay");
        assertEquals("3h", text(cycle));
        stepRight(cycle); // 13 + 2 positions: 15 * 15 + 1 minutes
        assertEquals("4h", text(cycle));
        // 226 minutes is about 3.77 hours, shown as "4h"; the starting 13 gives 13 * 13 + 1 = 170
        // minutes, about 2.83 hours, shown as "3h".
        assertEquals(226, saved("prefWallpaperCycleDelay"));

        ViewGroup bars = row("prefLightBars");
        assertEquals("5", text(bars));
    }

    @Test
    public void aRejectedMoveOnAnExponentialBarPutsTheBarBack() {
        ViewGroup cycle = row("prefWallpaperCycleDelay");
        prefs.findPreference("prefWallpaperCycleDelay").setOnPreferenceChangeListener((p, v) -> false);
        stepRight(cycle);
        // The listener rejects the change, so the bar returns from 15 to 13 and the text is
        // unchanged.
        assertEquals(13, ((SeekBar) cycle.getChildAt(1)).getProgress()); // 13 * 13 + 1 = 170 minutes
        assertEquals("3h", text(cycle));
    }

    @Test
    public void aSliderMadeInCodeShowsItsValue() {
        SeekBarPreference made = new SeekBarPreference(prefs);
        made.setTitle("Made");
        prefs.getPreferenceScreen().addPreference(made);
        // A slider with no key or stored value shows 50.
        assertEquals("50", text((ViewGroup) ((ViewGroup) made.getView(null, prefs.getListView())).getChildAt(0)));
    }
}
