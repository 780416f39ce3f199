/*
 * Checks BitmapUtils' sample-size choice on header sizes alone and a real sampled decode of a PNG
 * file, for crop mode (both sides at least the target) and fit mode (one side reaching it).
 */
package app.contactfilter;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilsTest {
    /**
     * Filling outWidth and outHeight by hand gives the same input as a bounds-only decode, with no
     * image needed.
     */
    private static int sample(int width, int height, int reqWidth, int reqHeight, boolean fit) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight, true, fit);
    }

    @Test
    public void cropKeepsBothSidesAtLeastTheTargetAndFitOneSide() {
        assertEquals(4, sample(4000, 3000, 1000, 750, false));
        // Crop needs both sides at least 1000: halving gives 2000×1500, while a factor of 4 would
        // leave a height of 750.
        assertEquals(2, sample(4000, 3000, 1000, 1000, false));
        // Fit only needs one side: a factor of 4 gives width 1000.
        assertEquals(4, sample(4000, 3000, 1000, 1000, true));
        assertEquals(1, sample(500, 400, 1000, 1000, false));
    }

    @Test
    public void decodesAFileDescriptorSampledDown() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // 400×300 down to 100×75 is a factor of 4 exactly, so the decoded size matches the
            // request.
            Bitmap bitmap = BitmapUtils.decodeSampledBitmap(in.getFD(), 100, 75, true);
            assertEquals(100, bitmap.getWidth());
            assertEquals(75, bitmap.getHeight());
        }
    }
}
