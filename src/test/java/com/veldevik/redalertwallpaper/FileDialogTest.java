/*
 * Exercises the file list that the settings open for the yellow custom sound when no activity
 * answers ACTION_PICK. Setup writes two sound files into a tones folder and a hidden file onto
 * external storage, gives every media source a one-second length, makes RedAlert the wallpaper and
 * opens Prefs with the custom sound enabled. openList clicks the path preference and takes the
 * newest dialog; tap clicks an entry by name and returns whatever dialog is newest afterwards;
 * savedPath reads back the stored path.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.os.Environment;
import android.widget.ListView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** FileDialog's "Select File" list, which the settings use for a custom sound where no audio picker exists. */
@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Prefs prefs;

    @Before
    public void openSettingsWithoutAnAudioPicker() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "tones").mkdirs();
        Files.write(new File(storage, "tones/klaxon.wav").toPath(), new byte[] {1});
        // Its bytes carry ANDROID_LOOP=true, which the second test expects the dialog to refuse
        // with a toast.
        Files.write(new File(storage, "tones/loop.ogg").toPath(), "OggS..ANDROID_LOOP=true".getBytes(StandardCharsets.US_ASCII));
        // A name starting with a dot, which the top list leaves out.
        Files.write(new File(storage, ".hidden.wav").toPath(), new byte[] {1});
        // Every media source reports a length of 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, "android.permission.SET_WALLPAPER_COMPONENT");
        // With checking on, an intent that no activity resolves cannot start, so the settings turn
        // to FileDialog.
        shadowOf(app).checkActivities(true); // nothing answers ACTION_PICK
        // Makes RedAlert the current wallpaper component before Prefs opens.
        WallpaperManager.getInstance(app).setWallpaperComponent(new ComponentName(app, RedAlert.class));
        prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        PrefsTest.click(prefs, "prefEnableCustomSoundYellow");
    }

    private AlertDialog openList() {
        PrefsTest.click(prefs, "prefCustomSoundPathYellow");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String[] items(AlertDialog dialog) {
        ListView list = dialog.getListView();
        String[] items = new String[list.getAdapter().getCount()];
        for (int i = 0; i < items.length; i++) items[i] = list.getAdapter().getItem(i).toString();
        return items;
    }

    /** Taps an entry by name; a directory opens as a new list. */
    private static AlertDialog tap(AlertDialog dialog, String name) {
        // Finds the position by matching the adapter's item strings against the name.
        shadowOf(dialog).clickOnItem(Arrays.asList(items(dialog)).indexOf(name));
        // Idling lets the click's work run, such as opening the next list or saving the path.
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String savedPath() {
        return app.getSharedPreferences("redalertsettings", 0).getString("prefCustomSoundPathYellow", null);
    }

    @Test
    public void browsesTheStorageAndSavesThePickedSound() {
        AlertDialog dialog = openList();
        assertEquals("Select File", shadowOf(dialog).getTitle());
        assertArrayEquals(new String[] {"..", "tones"}, items(dialog)); // hidden files stay out

        AlertDialog tones = tap(dialog, "tones");
        String[] entries = items(tones);
        // Sorted before comparing, since the order of a directory listing is not guaranteed.
        Arrays.sort(entries);
        assertArrayEquals(new String[] {"..", "klaxon.wav", "loop.ogg"}, entries);
        assertArrayEquals(new String[] {"..", "tones"}, items(tap(tones, ".."))); // back up

        // A fresh list opens at the storage root again, so the folder is opened once more before
        // the file is picked.
        tap(tap(openList(), "tones"), "klaxon.wav");
        // The stored value is the picked file's absolute path.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "tones/klaxon.wav").getAbsolutePath(), savedPath());
    }

    @Test
    public void oggThatForcesLoopingIsRefusedAndCancelKeepsThePath() {
        AlertDialog tones = tap(openList(), "tones");
        tap(tones, "loop.ogg");
        // The refusal comes as a toast, and no path is stored.
        assertEquals("Invalid Alert Sound - OGG file has forced looping", ShadowToast.getTextOfLatestToast());
        assertNull(savedPath());

        AlertDialog dialog = openList();
        // Cancelling the list instead of picking must also leave the path unset.
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Cancelling opens no new dialog, so the latest dialog is still the cancelled list.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // The last line logged under the Prefs tag records the abort.
        assertEquals("Selected sound abort", ShadowLog.getLogsForTag("RedAlertWallpaper:Prefs")
                .get(ShadowLog.getLogsForTag("RedAlertWallpaper:Prefs").size() - 1).msg);
        assertNull(savedPath());
    }
}
