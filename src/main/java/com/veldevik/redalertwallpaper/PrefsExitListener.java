/*
 * Dialog button handler that closes the owning Prefs activity, whichever button was pressed.
 */
package com.veldevik.redalertwallpaper;

import android.content.DialogInterface;

class PrefsExitListener implements DialogInterface.OnClickListener {
	
	private final Prefs prefs;
	
	PrefsExitListener(final Prefs owner) {
		this.prefs = owner;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		prefs.finish();
	}
}
