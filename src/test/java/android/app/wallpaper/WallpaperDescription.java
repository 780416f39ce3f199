package android.app.wallpaper;

/**
 * Stand-in for the test host: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class
 * in its method signatures, and the SDK 35 android-all has none, so WallpaperManager could not load.
 */
public final class WallpaperDescription {
}
