package com.veldevik.redalertwallpaper;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import java.time.Duration;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The wallpaper host's part of an engine, for runs on Robolectric, which has no wallpaper host:
 * the engine's surface is a BitmapSurfaceHolder, visibility is what the host last reported, and
 * the engine is never a preview. Use with {@code @Config(shadows = ShadowWallpaperEngine.class)}.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
    /**
     * Null until start runs; getSurfaceHolder returns it unchanged.
     */
    private BitmapSurfaceHolder surfaceHolder;
    private boolean visible;

    /**
     * Drives the engine as the host does when the wallpaper is shown: onCreate, onSurfaceCreated,
     * onSurfaceChanged at width x height, onVisibilityChanged(true). Frames come at the display's
     * 60 Hz vsync as the main looper's clock advances (e.g. ShadowLooper.idleMainLooper(3, SECONDS)).
     */
    public static BitmapSurfaceHolder start(WallpaperService.Engine engine, int width, int height) {
        // Paused, the choreographer runs a frame only as the looper clock passes each delay, so
        // frames follow the time a test idles. 16 ms is about one 60 Hz frame.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ShadowWallpaperEngine shadow = Shadow.extract(engine);
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(width, height);
        // Stored before any callback, so getSurfaceHolder already answers inside onCreate.
        shadow.surfaceHolder = holder;
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        setVisible(engine, true);
        return holder;
    }

    /** Reports a visibility change as the host does. */
    public static void setVisible(WallpaperService.Engine engine, boolean visible) {
        ShadowWallpaperEngine shadow = Shadow.extract(engine);
        // Set before the callback, so isVisible inside onVisibilityChanged agrees with the new
        // state.
        shadow.visible = visible;
        engine.onVisibilityChanged(visible);
    }

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return surfaceHolder;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    @Implementation
    protected boolean isPreview() {
        return false;
    }
}
