/*
 * Checks that with an image stored in the image list and the show-image setting on, an engine that
 * RedAlert creates, restored in green, draws the image only after the configured delay. The image
 * storage singleton is cleared and AsyncTasks run inline before a magenta PNG is written and
 * added. The engine then draws at 60 Hz into a BitmapSurfaceHolder, and the test samples the
 * centre pixel at 1.2 s and again at 2.5 s.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import app.alert.ImageSelectStorage;

/**
 * The engine as RedAlert creates it, in green, with an image stored through the image list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GreenImageTest {
    @Test
    public void theStoredImageReplacesTheDisplayAfterTheDelay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the static singleton through reflection, so init builds a storage for this test's
        // application.
        Field instance = ImageSelectStorage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // AsyncTask work runs on the calling thread, so storage work is done before the next line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // restored in green; the image replaces the display 2 s after
        app.getSharedPreferences("redalertsettings", 0).edit()
                .putInt("LastAlert", 0).putBoolean("prefShowImageInstead", true).putInt("prefImageDelay", 2).commit();
        File file = new File(app.getCacheDir(), "magenta.png");
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageSelectStorage.init(app);
        ImageSelectStorage.getInstance().addImage(Uri.fromFile(file).toString());

        // frames at 60 Hz, as a display paces them
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        RedAlert service = Robolectric.setupService(RedAlert.class);
        // Pixel (100, 175), sampled below, is the centre of this 200 × 350 surface.
        BitmapSurfaceHolder holder = ShadowWallpaperEngine.start(service.onCreateEngine(), 200, 350);
        // 1.2 s of clock time is past the image load but short of the 2 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // loaded after 1 s, but the delay has not passed
        assertNotEquals(Color.MAGENTA, holder.getBitmap().getPixel(100, 175));
        // 1.3 s more brings the total to 2.5 s, past the delay, so the centre now shows the image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(Color.MAGENTA, holder.getBitmap().getPixel(100, 175));
    }
}
