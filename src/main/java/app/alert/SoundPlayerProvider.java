/*
 * Supplies a MediaPlayer for an alert level; callers treat null as none.
 */
package app.alert;

import android.media.MediaPlayer;

public interface SoundPlayerProvider
{
	public MediaPlayer getPlayer(AlertLevel level);
}
