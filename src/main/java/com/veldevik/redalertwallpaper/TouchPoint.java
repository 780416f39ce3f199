/*
 * Holds an x, y position with start and end times, tied to an owning RedAlertWallpaperEngine; it
 * has no behavior.
 */
package com.veldevik.redalertwallpaper;

class TouchPoint
{
	final RedAlertWallpaperEngine owner;

	float x;
	float y;
	long startTime;
	long endTime;

	TouchPoint(RedAlertWallpaperEngine owner, float x, float y, long startTime, long endTime)
	{
		this.owner=owner;
		this.x=x;
		this.y=y;
		this.startTime=startTime;
		this.endTime=endTime;
	}
}
