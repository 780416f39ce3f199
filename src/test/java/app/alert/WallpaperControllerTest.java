/*
 * Robolectric tests of the wallpaper controller's image mode. Each test stores striped PNG images
 * through the image storage, starts a controller on a 100×100 display and reads single pixels of
 * what it draws. The storage singleton is rebuilt for each test, and AsyncTask background work
 * runs inline, so a load's result only waits for the main looper to be idled. Besides the drawing,
 * the tests check the last image and cycle time kept in "redalertwallpaperstate" and switch the
 * mode, cycling delay, scrolling and resize mode in "redalertsettings".
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The settings file the tests write so the controller sees the image mode, delay, scroll and
     * resize choices.
     */
    private final SharedPreferences settings = app.getSharedPreferences("redalertsettings", 0);
    /**
     * Counts listener calls; JUnit builds a new test object per method, so each test starts at
     * zero.
     */
    private int updates;

    @Before
    public void freshStorage() throws Exception {
        // the storage is a process-wide singleton: each test gets the one of its own application
        Field instance = ImageSelectStorage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the private static instance lets init build a storage bound to this test's
        // application instead of reusing the previous test's.
        instance.set(null, null);
        ImageSelectStorage.init(app);
        // doInBackground now runs inside execute on the calling thread, while onPostExecute is
        // still posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Image mode is on by default; tests that need it off clear it themselves.
        settings.edit().putBoolean("prefShowImageInstead", true).commit();
    }

    /** Adds an image of equal vertical stripes in the given colours, as the image list does. */
    private String addImage(String name, int width, int height, int... stripes) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        for (int i = 0; i < stripes.length; i++) {
            paint.setColor(stripes[i]);
            // Stripe i covers x from width*i/n to width*(i+1)/n with integer division; for 200
            // pixels and two colours that is 0–100 and 100–200.
            canvas.drawRect(width * i / stripes.length, 0, width * (i + 1) / stripes.length, height, paint);
        }
        File file = new File(app.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The key the storage returns is what the tests compare with the kept state, and one test
        // uses it as a file path.
        return ImageSelectStorage.getInstance().addImage(Uri.fromFile(file).toString());
    }

    private WallpaperController startController() {
        WallpaperController controller = new WallpaperController(app);
        controller.setListener(() -> updates++);
        // Matches the 100×100 bitmaps drawnPixel draws into, so pixel coordinates map onto the
        // display.
        controller.setDisplaySize(100, 100);
        // One second on the main looper lets the first load post its bitmap and notify the
        // listener.
        idle(Duration.ofSeconds(1));
        return controller;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static int drawnPixel(WallpaperController controller, float offset, int x, int y) {
        Bitmap screen = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        // A fresh bitmap per call keeps earlier draws from leaking into the sampled pixel.
        controller.drawWallpaper(new Canvas(screen), new Paint(), offset, false, false);
        return screen.getPixel(x, y);
    }

    @Test
    public void showsTheStoredImageScrollingWithTheOffset() throws Exception {
        String image = addImage("halves", 200, 100, Color.RED, Color.BLUE);
        WallpaperController controller = startController();

        assertTrue(controller.isActive());
        // Exactly one update: the one for the loaded image.
        assertEquals(1, updates);
        assertEquals(image, app.getSharedPreferences("redalertwallpaperstate", 0).getString("lastWallpaperImage", null));
        // scrolling: the image spans two screens, the offset picks the visible half
        assertEquals(Color.RED, drawnPixel(controller, 0f, 50, 50));
        // The image is two screens wide, so offset 1 shows its right half, x 100–199, which is
        // blue.
        assertEquals(Color.BLUE, drawnPixel(controller, 1f, 50, 50));

        settings.edit().putBoolean("prefShowImageInstead", false).commit();
        // Clearing the setting switches the controller off without any looper idling.
        assertFalse(controller.isActive());
    }

    @Test
    public void cyclesFromTheImageKeptAcrossRestarts() throws Exception {
        // A delay of 1, which the check further down treats as one minute.
        settings.edit().putInt("prefWallpaperCycleDelay", 1).commit();
        String blue = addImage("blue", 100, 100, Color.BLUE);
        String red = addImage("red", 100, 100, Color.RED);
        SharedPreferences state = app.getSharedPreferences("redalertwallpaperstate", 0);
        // The kept state says red was showing and the last cycle was 120000 ms, two minutes, ago.
        state.edit().putString("lastWallpaperImage", red)
                .putLong("lastWallpaperCycle", System.currentTimeMillis() - 120000).commit();
        WallpaperController controller = startController();
        // The controller resumes on the kept image rather than the first one.
        assertEquals(Color.RED, drawnPixel(controller, 0f, 50, 50));

        // the kept cycle time is over a minute old: the next check moves on, wrapping to the first
        idle(Duration.ofSeconds(20));
        // Blue was added first and red last, so moving on from red wraps round to blue.
        assertEquals(Color.BLUE, drawnPixel(controller, 0f, 50, 50));
        assertEquals(blue, state.getString("lastWallpaperImage", null));
    }

    @Test
    public void aMissingImageIsSkipped() throws Exception {
        addImage("red", 100, 100, Color.RED);
        String gone = addImage("gone", 100, 100, Color.GREEN);
        String blue = addImage("blue", 100, 100, Color.BLUE);
        // The returned key is a file path here; deleting it leaves a storage entry whose file is
        // gone.
        assertTrue(new File(gone).delete());
        WallpaperController controller = startController();

        new WallpaperLoadTask(controller, true, false).execute();
        // Idling for zero time runs the posted result without advancing the clock.
        idle(Duration.ZERO);
        // From the first image, red, the next is the green one whose file is missing, so the load
        // moves on to blue.
        assertEquals(blue, WallpaperController.getLastImage(controller));
        assertEquals(Color.BLUE, drawnPixel(controller, 0f, 50, 50));
    }

    @Test
    public void nextImageIsRandomOrInOrder() throws Exception {
        // With image mode off the controller stays inactive; only the task's picking is used.
        settings.edit().putBoolean("prefShowImageInstead", false).commit();
        String a = addImage("a", 10, 10, Color.RED);
        String b = addImage("b", 10, 10, Color.GREEN);
        String c = addImage("c", 10, 10, Color.BLUE);
        WallpaperLoadTask task = new WallpaperLoadTask(new WallpaperController(app), true, false);

        assertEquals(b, task.pickNextImage(a, false));
        // c is the last image, so the ordered pick wraps to the first.
        assertEquals(a, task.pickNextImage(c, false));
        // With no current image the ordered pick starts at the first.
        assertEquals(a, task.pickNextImage(null, false));
        Set<String> picked = new HashSet<>();
        for (int i = 0; i < 50; i++)
            picked.add(task.pickNextImage(a, true));
        // Over 50 random picks from a, a itself never comes back and both other images do.
        assertEquals(Set.of(b, c), picked);
    }

    @Test
    public void fitsOrCropsTheImage() throws Exception {
        // Scrolling off makes the whole image fit one screen; resize mode "1" is fit and "0" is
        // crop.
        settings.edit().putBoolean("prefImageScroll", false).putString("prefImageResizeMode", "1").commit();
        // Four 50-pixel stripes: blue, red, red, blue.
        addImage("wide", 200, 100, Color.BLUE, Color.RED, Color.RED, Color.BLUE);
        WallpaperController controller = startController();

        // fit: sampled to the screen's width, whole image shown with black above and below
        assertEquals(100, WallpaperController.getBitmap(controller).getWidth());
        // A 200×100 image fitted to width 100 is 50 tall and centred on rows 25–74, so row 5 is
        // black.
        assertEquals(Color.BLACK, drawnPixel(controller, 0f, 50, 5));
        // x 5 lies in the first stripe, image x 0–24 after halving, which is blue.
        assertEquals(Color.BLUE, drawnPixel(controller, 0f, 5, 50));
        assertEquals(Color.RED, drawnPixel(controller, 0f, 50, 50));

        // crop: reloaded to cover the screen, the middle fills it
        settings.edit().putString("prefImageResizeMode", "0").commit();
        // Changing the resize mode reloads the image; idling runs the posted result.
        idle(Duration.ZERO);
        assertEquals(200, WallpaperController.getBitmap(controller).getWidth());
        // Crop shows the middle 100 columns, image x 50–149, both red stripes, so row 5 and x 5
        // (image x 55) are red.
        assertEquals(Color.RED, drawnPixel(controller, 0f, 50, 5));
        assertEquals(Color.RED, drawnPixel(controller, 0f, 5, 50));
    }
}
