/*
 * A ContentObserver that, on each change, asks SilenceEnforcer whether the zen state changed and,
 * if it did, has it notify its listeners.
 */
package com.veldevik.redalertwallpaper;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

class ZenModeObserver extends ContentObserver {
	final SilenceEnforcer enforcer;

	public ZenModeObserver(SilenceEnforcer silenceenforcer, Handler handler) {
		super(handler);
		this.enforcer = silenceenforcer;
	}

	public void onChange(boolean selfChange) {
		if (SilenceEnforcer.zenChanged(enforcer))		
				SilenceEnforcer.notifyListenersFromReceiver(enforcer);

		super.onChange(selfChange);
	}

	public void onChange(boolean selfChange, Uri uri) {
		if (SilenceEnforcer.zenChanged(enforcer))		
			SilenceEnforcer.notifyListenersFromReceiver(enforcer);

		// The platform's onChange(boolean, Uri) calls onChange(boolean), so a delivery to this
		// overload runs the zenChanged check twice.
		super.onChange(selfChange, uri);
	}
	
}
