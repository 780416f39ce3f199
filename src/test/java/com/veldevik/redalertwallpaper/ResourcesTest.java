/*
 * Checks that the ids fixed in the app.alert classes resolve against this package's own resources:
 * the package name, a string containing "unlock", a theme entry named classic, and a readable font
 * asset.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import app.alert.StringResources;
import app.alert.ThemeIds;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void theCodesFixedIdsReachTheAppsOwnResources() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.veldevik.redalertwallpaper", context.getPackageName());
        assertTrue(context.getString(StringResources.devadmindesc).contains("unlock"));
        assertEquals("classic", context.getResources().getResourceEntryName(ThemeIds.classic));
        // read() returns -1 on an empty stream, so >= 0 requires the font file to hold at least
        // one byte.
        assertTrue(context.getAssets().open("fonts/FederationBold.ttf").read() >= 0);
    }
}
