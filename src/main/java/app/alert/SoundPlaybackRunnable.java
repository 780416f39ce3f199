/*
 * Plays one pending alert sound per run and reschedules itself through InvisibleSoundManager's
 * handler while pending plays remain. Each listener is asked for a player for the pending alert,
 * but only the first non-null one is started, and the pending count drops by one even when none
 * played.
 */
package app.alert;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.util.Iterator;

class SoundPlaybackRunnable implements Runnable
{
	final InvisibleSoundManager owner;
	
	SoundPlaybackRunnable(InvisibleSoundManager manager)
	{
		this.owner = manager;
	}
	
	@Override
	public void run()
	{
		int duration = 0;
		boolean success = false;
		Iterator<SoundPlayerProvider> iter = InvisibleSoundManager.getListeners(owner).iterator();
		while (iter.hasNext())
		{
			MediaPlayer player = iter.next().getPlayer(InvisibleSoundManager.getPendingAlert(owner));
			if (player != null && !success)
			{
				Log.d("RedAlertWallpaper:InvisibleSound", "Playing");
				duration = player.getDuration();
				player.start();
				success = true;
			}
		}
		
		InvisibleSoundManager.setPendingPlays(owner, InvisibleSoundManager.getPendingPlays(owner) - 1);
		if (InvisibleSoundManager.getPendingPlays(owner) > 0)
		{
			Handler handler = InvisibleSoundManager.getHandler(owner);
			// The next run waits the sound's duration plus 500 ms, e.g. 2500 ms for a 2000 ms
			// sound, or 500 ms when nothing played.
			handler.postDelayed(InvisibleSoundManager.getSoundRunnable(owner), duration + 500);
		}
		else
			InvisibleSoundManager.setScheduled(owner, false);
	}
}
