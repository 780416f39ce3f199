/*
 * Launches VoiceCommandActivity with and without a "commandid" extra. With id 1 it stays open and
 * its layout shows a recording-level bar backed by a layer drawable, the record and test buttons,
 * and a status view. Without the id it finishes during setup.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.widget.ProgressBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.alert.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandActivityTest {
    @Test
    public void opensItsRecorderWithACommandIdAndFinishesWithoutOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceCommandActivity.class);
        VoiceCommandActivity activity = Robolectric.buildActivity(VoiceCommandActivity.class,
                new Intent(intent).putExtra("commandid", 1)).setup().get();
        assertFalse(activity.isFinishing());
        ProgressBar bar = activity.findViewById(ViewIds.pbRecordingAmp);
        assertTrue(bar.getProgressDrawable() instanceof LayerDrawable);
        assertTrue(activity.findViewById(ViewIds.buttonStartRecord).isShown());
        assertTrue(activity.findViewById(ViewIds.buttonTest).isShown());
        assertTrue(activity.findViewById(ViewIds.tvRecordStatus) != null);

        // No command id: the activity is finishing once setup completes.
        assertTrue(Robolectric.buildActivity(VoiceCommandActivity.class, intent).setup().get().isFinishing());
    }
}
