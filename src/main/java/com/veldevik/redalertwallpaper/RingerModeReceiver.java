package com.veldevik.redalertwallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Forwards ringer mode broadcasts to the SilenceEnforcer, notifying its listeners only when
 * ringerChanged reports a change.
 */
class RingerModeReceiver extends BroadcastReceiver {
	final SilenceEnforcer enforcer;

	RingerModeReceiver(SilenceEnforcer silenceenforcer) {
		this.enforcer = silenceenforcer;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent itself is never read: only a change that ringerChanged reports reaches the
		// listeners.
		if (SilenceEnforcer.ringerChanged(enforcer))
			SilenceEnforcer.notifyListenersFromReceiver(enforcer);
	}
}
