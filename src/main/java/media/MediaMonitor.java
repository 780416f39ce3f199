package media;

import android.content.Context;

/**
 * Built by the wallpaper service on Android 7.1 (API 25) and later and released with it; nothing
 * reads it yet.
 */
public class MediaMonitor {
	private Context context;

	public MediaMonitor(Context context) {
		this.context = context;
	}

	public void release() {
		// Release only drops the context reference, so the monitor no longer keeps it alive.
		context = null;
	}
}
