/*
 * Periodically checks whether the wallpaper should move to the next image. It acts only when no
 * load is in progress, the controller is not paused and storage reports multiple images; otherwise
 * it stops without rescheduling.
 */
package app.alert;

import android.util.Log;

class WallpaperCycleTask
    implements Runnable
{

    WallpaperCycleTask(WallpaperController wallpapercontroller)
    {
        controller = wallpapercontroller;
    }

    @Override
    public void run()
    {
        if(WallpaperController.getLoadTask(controller) == null && !WallpaperController.isPaused(controller) && ImageSelectStorage.getInstance().hasMultiple())
        {
            // The cycle delay is in minutes, so a delay of 5 waits 300000 ms after the last cycle;
            // before that it checks again every 20 seconds, and after starting a load it does not
            // repost itself.
            if((long)(60000 * WallpaperController.getCycleDelay(controller)) + WallpaperController.getLastCycleTime(controller) < System.currentTimeMillis())
            {
                Log.d("RedAlertWallpaper:WallpaperManager", "Wallpaper Cycle Time");
                WallpaperController.setLoadTask(controller, new WallpaperLoadTask(controller, true, false));
                WallpaperController.getLoadTask(controller).execute(new Void[0]);
            } else
            {
                WallpaperController.getHandler(controller).postDelayed(this, 20000L);
            }
        }
    }

    private final WallpaperController controller;
}
