/*
 * Debounces content changes: each change cancels the pending update runnable on the manager's
 * handler and reposts it 500 ms later, so a burst of changes leads to one update.
 */
package com.veldevik.redalertwallpaper;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

/**
 * Restarts the Message Manager's delayed update when the observed content changes.
 *
 * @see MessageManager
 */
class MessageContentObserver extends ContentObserver {
	final MessageManager manager;

	public MessageContentObserver(MessageManager messageManager, Handler eventHandler) {
		super(eventHandler);
		manager = messageManager;
	}

	@Override
	public void onChange(boolean selfChange) {
		Log.d("RedAlertWallpaper:MessageManager", "Change noticed");

		// Removing first means a burst of changes does not queue one update per change.
		MessageManager.getHandler(manager).removeCallbacks(MessageManager.getUpdateRunnable(manager));
		MessageManager.getHandler(manager).postDelayed(MessageManager.getUpdateRunnable(manager),
				500L);

		super.onChange(selfChange);
	}

}
