/*
 * Loads a wallpaper image off the UI thread and installs it on a WallpaperController. The
 * constructor snapshots the controller's settings and the image list from ImageSelectStorage.
 * doInBackground runs loadBitmap, which holds the controller's shared lock while it picks an
 * image, decodes it scaled to the display, and moves past images that fail to load. onPostExecute
 * passes the result to applyResult, which swaps the bitmap, saves the choice, notifies the
 * listener and schedules the next cycle, or pauses cycling on failure; it always clears the
 * controller's load-task reference.
 */
package app.alert;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import app.contactfilter.BitmapUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class WallpaperLoadTask extends AsyncTask<Void, Void, ThumbnailEntry> {
    private boolean advance;
    private boolean randomOrder;
    private boolean waitForStorage;
    private int screenWidth;
    private int screenHeight;
    private int scaleFlag;
    private ContentResolver resolver;
    /**
     * loadBitmap removes entries from this list as it skips images, so later picks in the same run
     * exclude them.
     */
    private ArrayList imageList;
    /**
     * The image shown when the task was created: the starting point for advancing, the test for
     * whether the result is new, and the candidate to drop on failure.
     */
    private final String currentImage;
    final WallpaperController owner;

    public WallpaperLoadTask(WallpaperController controller, boolean advance, boolean waitForStorage) {
        this.owner = controller;
        currentImage = WallpaperController.getLastImage(controller);
        this.advance = advance;
        this.waitForStorage = waitForStorage;
        this.randomOrder = WallpaperController.isRandomCycle(controller);
        this.resolver = WallpaperController.getContext(controller).getContentResolver();
        this.imageList = ImageSelectStorage.getInstance().getImageUris();
        this.screenWidth = WallpaperController.getExpectedWidth(controller);
        this.screenHeight = WallpaperController.getExpectedHeight(controller);
        // Every setting is read here, on the creating thread, so the background work uses these
        // values and does not read the controller again.
        this.scaleFlag = WallpaperController.getResizeMode(controller);
    }


    protected ThumbnailEntry loadBitmap(Void... params) {
        String path;
        InputStream input;
        BufferedInputStream bufferedInput = null;
        boolean retry;
        BitmapFactory.Options options;
        Bitmap bitmap;
        int height, width;
        // The lock is shared through WallpaperController and is held for the whole
        // pick-and-decode, including any retry sleep.
        synchronized (WallpaperController.getLock()) {
            // Advancing takes the image after the current one; otherwise the current image is kept
            // if still listed; if not, the pick starts from the first or a random entry.
            if (advance) {
                path = pickNextImage(currentImage, this.randomOrder);
            } 
            else if (imageList.contains(currentImage)) {
                path = currentImage;
            } 
            else {
                path = pickNextImage(null, this.randomOrder);
            }
   
            if (path == null) {
                return null;
            } 
            else {
            	bitmap = null;
                // Taking the current image out means fallbacks after a failure never come back to
                // it. pickNextImage then finds no index for it and returns the first or a random
                // entry.
                imageList.remove(currentImage);
                while (true) {
                    retry = false;
                    try {
                        // First pass only reads the image bounds
                        options = new BitmapFactory.Options();
                        // A bounds-only decode fills outWidth and outHeight without allocating
                        // pixels.
                        options.inJustDecodeBounds = true;
                        if (ImageSelectStorage.isRemoteIncluded()) {
                            input = resolver.openInputStream(Uri.parse(path));
                        } 
                        else {
                            input = new FileInputStream(path);
                        }
                        bufferedInput = new BufferedInputStream(input);
                        BitmapFactory.decodeStream(bufferedInput, null, options);
                        bufferedInput.close();

                        // The stream is opened again because the bounds pass has already consumed
                        // the first one.
                        if (ImageSelectStorage.isRemoteIncluded()) {
                            input = resolver.openInputStream(Uri.parse(path));
                        } 
                        else {
                            input = new FileInputStream(path);
                        }
                        bufferedInput = new BufferedInputStream(input);
                        
                        height = options.outHeight;
                        width = options.outWidth;
                        // The sample size comes from BitmapUtils, using the decoded bounds against
                        // the expected screen size and the resize mode.
                        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, screenWidth, screenHeight, true, scaleFlag != 0);
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeStream(bufferedInput, null, options);
                        bufferedInput.close();
                        if (bitmap == null) {
                            Log.w("RedAlertWallpaper:WallpaperManager", "Image loading failed, null - " + path);
                        } 
                        
                        else {
                            Log.d("RedAlertWallpaper:WallpaperManager", "Image loaded, resampled bitmap Size: ("
                             + bitmap.getWidth() + "x" + bitmap.getHeight() + ") from (" + width 
                             + "x" + height + ") (Virtual)Display Size: (" + screenWidth + "x"
                              + screenHeight + ") Uri: " + path);
                        }
                    } 
                    catch (Exception e) {
                        Log.w("RedAlertWallpaper:WallpaperManager", "Unable to load background image - " + path + " - " + e.getMessage());
                    } 
                    catch (OutOfMemoryError e) {
                        Log.w("RedAlertWallpaper:WallpaperManager", "Not enough memory to load background image - " + e.getMessage());
                    }
                    finally {
                        try { if (bufferedInput != null) bufferedInput.close(); } catch (IOException e) {}
                    }

                    if (bitmap == null) {
                        // The first failure with waitForStorage set sleeps 30 seconds and retries
                        // the same path once. Clearing the flag stops a second wait.
                        if (waitForStorage) {
                            waitForStorage = false;
                            Log.d("RedAlertWallpaper:WallpaperManager", "Extern storage might not be ready yet, trying again shortly");
                            try {
                                Thread.sleep(30000);
                            } 
                            catch (InterruptedException e) {}
                            retry = true;
                        } 
                        else {
                            // Otherwise the next image is chosen relative to the failed one before
                            // that one is removed. With [a, b, c] and b failing, next is c and the
                            // list becomes [a, c]. With no next image the retry flag stays false
                            // and the task returns null.
                            String next = pickNextImage(path, this.randomOrder);
                            imageList.remove(path);
                           if(next != null)
                            retry = true;
                            path = next;
                        }
                    }
                    // Cancellation ends the retries, so a cancelled task with no bitmap returns
                    // null.
                    if (retry && !isCancelled()) {
                        continue;
                    } 
                    if (bitmap == null) {
                        return null;
                    } 
                    else {
                        ThumbnailEntry entry = new ThumbnailEntry();
                        entry.bitmap = bitmap;
                        entry.uri = path;
                        return entry;
                    }
                }
            }
        }
    }

    /**
     * Returns null when the list is empty, or when current is its only entry. If current is not
     * listed (null included), it returns the first entry or a random one. Otherwise it returns a
     * random entry at a different index, or the following entry with wraparound: size 3 and index
     * 2 give 3, which wraps to index 0.
     */
    public String pickNextImage(String current, boolean random) {
        if (imageList.isEmpty()) {
            return null;
        } 
        else {
            String result;
            int index, next;
            index = imageList.indexOf(current);
            if (index == -1) {
                if (imageList.isEmpty()) {
                    result = null;
                } 
                else if (random) {
                    result = (String) imageList.get(WallpaperController.getRandom(owner).nextInt(imageList.size()));
                } 
                else {
                    result = (String) imageList.get(0);
                }
                return result;
            }
            // When the only entry is current, no other image exists to move to.
            if(imageList.size() == 1)
             return null;
                
            if (random) {
                while (true) {
                    // Redrawing until the index differs guarantees a change; it ends because the
                    // list has at least two entries here.
                    next = WallpaperController.getRandom(owner).nextInt(imageList.size());
                    if (next != index) {
                        return (String) imageList.get(next);
                    }
                }
            }
            next = index + 1;
            if (next >= imageList.size()) {
                return (String) imageList.get(0);
            } else {
                return (String) imageList.get(next);
            }
        }
    }

    protected void applyResult(ThumbnailEntry entry) {
        SharedPreferences.Editor editor;
        Handler handler;
        long delay;
        if (entry != null) {
            WallpaperController.setPaused(owner, false);
            // The old bitmap is recycled before the new one replaces it, so its pixel memory is
            // released.
            if (WallpaperController.getBitmap(owner) != null) {
                WallpaperController.getBitmap(owner).recycle();
            }
            WallpaperController.setBitmap(owner, entry.bitmap);
            // The last image and the cycle time are updated and saved to state prefs only when the
            // result differs from the image at construction. Reloading the same image keeps the
            // saved cycle time.
            if ( !(currentImage != null && currentImage.equals(entry.uri))) {
                WallpaperController.setLastImage(owner, entry.uri);
                WallpaperController.setLastCycleTime(owner, System.currentTimeMillis());
                editor = WallpaperController.getStatePrefs(owner).edit();
                editor.putString("lastWallpaperImage", WallpaperController.getLastImage(owner));
                editor.putLong("lastWallpaperCycle", WallpaperController.getLastCycleTime(owner));
                editor.commit();
            }
            if (WallpaperController.getListener(owner) != null) {
                WallpaperController.getListener(owner).onUpdate();
            }
            handler = WallpaperController.getHandler(owner);
            // The cycle runnable is removed before it is posted again, so only one delayed cycle,
            // 20000 ms later, is pending.
            delay = 20000;
            handler.removeCallbacks(WallpaperController.getCycleRunnable(owner));
            handler.postDelayed(WallpaperController.getCycleRunnable(owner), delay);
        } 
        else {
            // A null result pauses cycling. The bitmap on screen stays unless the check below
            // drops it.
            WallpaperController.setPaused(owner, true);
            Log.w("RedAlertWallpaper:WallpaperManager", "Unable to load/cycle background image, giving up for now");
            // Drop the current wallpaper only when it is no longer known to the storage
            if (currentImage != null
             && !ImageSelectStorage.getInstance().containsImage(currentImage)) {
                if (WallpaperController.getBitmap(owner) != null) {
                    WallpaperController.getBitmap(owner).recycle();
                }
                WallpaperController.setBitmap(owner, null);
                WallpaperController.setLastImage(owner, null);
                editor = WallpaperController.getStatePrefs(owner).edit();
                editor.putString("lastWallpaperImage", null);
                editor.commit();
                if (WallpaperController.getListener(owner) != null) {
                    WallpaperController.getListener(owner).onUpdate();
                }
            }
        }
        // The reference is cleared on both success and failure, so the controller can start a new
        // task.
        WallpaperController.setLoadTask(owner, null);
    }

    @Override
    protected ThumbnailEntry doInBackground(Void... params) {
        // AsyncTask runs this on a background thread, so the decoding and the 30-second sleep stay
        // off the UI thread.
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(ThumbnailEntry result) {
        // AsyncTask runs this on the UI thread, where applyResult changes the controller's bitmap
        // and handler.
        applyResult(result);
    }
}
