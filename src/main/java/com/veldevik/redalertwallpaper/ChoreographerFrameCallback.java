/*
 * Runs on each Choreographer frame callback: marks the owner's last frame as vsync-driven, clears
 * its pending-frame flag, then renders through owner.doFrame with the callback's timestamp.
 */
package com.veldevik.redalertwallpaper;

import android.view.Choreographer;

class ChoreographerFrameCallback implements Choreographer.FrameCallback
{
	final RedAlertWallpaperEngine owner;

	ChoreographerFrameCallback(RedAlertWallpaperEngine owner)
	{
		this.owner=owner;
	}

	@Override
	public void doFrame(long timestamp)
	{
		RedAlertWallpaperEngine.setLastVSync(owner, true);
		RedAlertWallpaperEngine.setFramePending(owner, false);

		owner.doFrame(timestamp);
	}
}
