/*
 * Starts a WallpaperLoadTask only while the controller is running and has no load task, handing it
 * the current ready flag and clearing that flag before execute.
 */
package app.alert;

class StartTaskRunnable implements Runnable
{
	final WallpaperController owner;
	
	StartTaskRunnable(WallpaperController controller)
	{
		this.owner = controller;	
	}
	
	@Override
	public void run() {
		if (WallpaperController.isRunning(owner) && WallpaperController.getLoadTask(owner) == null)
		{
			WallpaperController.setLoadTask(owner, new WallpaperLoadTask(owner, false, WallpaperController.isReady(owner)));
			WallpaperController.setReady(owner, false);
			WallpaperController.getLoadTask(owner).execute();		
		}
	}
}
