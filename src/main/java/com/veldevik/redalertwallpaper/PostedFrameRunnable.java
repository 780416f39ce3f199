/*
 * Handler-posted frame: marks the owner's last frame as not vsync-driven and renders with
 * SystemClock.elapsedRealtimeNanos as timestamp.
 */
package com.veldevik.redalertwallpaper;

import android.os.SystemClock;

class PostedFrameRunnable implements Runnable
{
	final RedAlertWallpaperEngine owner;

	PostedFrameRunnable(RedAlertWallpaperEngine owner)
	{
		this.owner=owner;
	}

	@Override
	public void run()
	{
		RedAlertWallpaperEngine.setLastVSync(owner, false);
		owner.doFrame(SystemClock.elapsedRealtimeNanos());
	}
}
