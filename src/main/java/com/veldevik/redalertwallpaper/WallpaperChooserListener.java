/*
 * Dialog button handler that opens the system live wallpaper picker preselected on the RedAlert
 * component, then closes the Prefs activity.
 */
package com.veldevik.redalertwallpaper;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

class WallpaperChooserListener implements DialogInterface.OnClickListener {
	
	private final Prefs prefs;
	
	WallpaperChooserListener(final Prefs owner) {
		this.prefs = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		final Intent intent = new Intent();
		intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		// The package and canonical class name of RedAlert form the component the picker shows.
		String pkg = RedAlert.class.getPackage().getName();
		String cls = RedAlert.class.getCanonicalName();
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(pkg, cls));
		// Any failure to start the picker is swallowed, so the activity still finishes below.
		try {
			prefs.startActivity(intent);
		} catch (final Exception ex) {
		}
		prefs.finish();
	}
}
