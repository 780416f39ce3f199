/*
 * Renders the wallpaper and three settings screens under Robolectric's native graphics and saves
 * each one as a PNG in target/start. The service is set up and its engine is driven through
 * ShadowWallpaperEngine onto a 1080x1920 bitmap surface. The main looper's clock is then moved
 * three seconds so the engine draws frames, and only the last frame is written. Each activity is
 * then built and set up, laid out by a short idle, drawn from its decor view into a fresh bitmap
 * and written the same way.
 */
package com.veldevik.redalertwallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the wallpaper as its host does, on a 1080x1920 phone, and writes what it draws
 * to target/start/: wallpaper.png (the last frame after a few seconds), prefs.png,
 * imageselect.png and voicecommand.png (the screens).
 * Run with {@code mvn -B test -Dtest=RedAlertStart}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class, qualifiers = "w360dp-h640dp-port-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RedAlertStart {
    /**
     * The path is relative to the working directory, so the files land under the build's target
     * folder only when the test runs from the project root.
     */
    private final File out = new File("target/start");

    @Test
    public void start() throws IOException {
        // The result is ignored because mkdirs returns false when the directory already exists; if
        // it cannot be created, the FileOutputStream in write fails instead.
        out.mkdirs();
        RedAlert redAlert = Robolectric.setupService(RedAlert.class);
        WallpaperService.Engine engine = redAlert.onCreateEngine();
        // The qualifiers give 360dp x 640dp at xxhdpi (3x), which is 1080 x 1920 pixels, so the
        // surface matches the screen the activities are laid out on.
        BitmapSurfaceHolder surface = ShadowWallpaperEngine.start(engine, 1080, 1920);
        // At the 16 ms frame delay, three seconds is about 187 vsyncs, and the bitmap keeps
        // whatever the last of them drew.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        write(surface.getBitmap(), "wallpaper.png");

        screen(Robolectric.buildActivity(Prefs.class).setup().get(), "prefs.png");
        screen(Robolectric.buildActivity(ImageSelectActivity.class).setup().get(), "imageselect.png");
        Intent voice = new Intent(RuntimeEnvironment.getApplication(), VoiceCommandActivity.class)
                .putExtra("commandid", 0);
        screen(Robolectric.buildActivity(VoiceCommandActivity.class, voice).setup().get(), "voicecommand.png");
    }

    private void screen(Activity activity, String name) throws IOException {
        // Without this idle the decor view still has zero width and height, and createBitmap would
        // throw on a zero size.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the next vsync lays the screen out
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        write(bitmap, name);
    }

    private void write(Bitmap bitmap, String name) throws IOException {
        File file = new File(out, name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // The quality argument has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("RedAlertStart wrote " + file.getAbsolutePath());
    }
}
