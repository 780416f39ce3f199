/*
 * Gives a wallpaper engine under test a SurfaceHolder whose canvases all draw into one ARGB_8888
 * bitmap that the test can read pixels from. Each lockCanvas variant returns a new Canvas over
 * that same bitmap, and unlockCanvasAndPost only counts posts, so the bitmap keeps whatever the
 * last frame drew. The surface frame reports the bitmap's size, and callback, sizing and format
 * calls are ignored.
 */
package com.veldevik.redalertwallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * The host's surface, for runs on Robolectric (whose Surface gives no canvas): lockCanvas and
 * lockHardwareCanvas draw into one bitmap, which holds the last frame posted.
 */
public class BitmapSurfaceHolder implements SurfaceHolder {
    private final Bitmap bitmap;
    /**
     * Incremented once per unlockCanvasAndPost, whatever canvas is passed.
     */
    private int framesPosted;

    public BitmapSurfaceHolder(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getFramesPosted() {
        return framesPosted;
    }

    /**
     * A new Canvas each time, but drawing always lands in the same bitmap, and nothing clears it
     * between frames unless the caller does.
     */
    @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
    @Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
    @Override public Canvas lockHardwareCanvas() { return lockCanvas(); }
    @Override public void unlockCanvasAndPost(Canvas canvas) { framesPosted++; }
    @Override public Rect getSurfaceFrame() { return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()); }
    @Override public Surface getSurface() { return null; }
    @Override public boolean isCreating() { return false; }
    @Override public void addCallback(Callback callback) { }
    @Override public void removeCallback(Callback callback) { }
    @Override public void setType(int type) { }
    @Override public void setFixedSize(int width, int height) { }
    @Override public void setSizeFromLayout() { }
    @Override public void setFormat(int format) { }
    @Override public void setKeepScreenOn(boolean screenOn) { }
}
