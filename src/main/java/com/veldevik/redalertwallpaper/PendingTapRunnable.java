/*
 * Runs after a double tap when triple tap is on; if no third tap cleared the pending flag, it
 * refreshes each DoubleTapHandler.
 */
package com.veldevik.redalertwallpaper;

import app.alert.DoubleTapHandler;

class PendingTapRunnable implements Runnable
{
	final TripleTapManager owner;
	
	PendingTapRunnable(TripleTapManager owner)
	{
		this.owner=owner;
	}

	@Override
	public void run()
	{
		if(TripleTapManager.isSingleTapPending(owner))
		{
			TripleTapManager.setSingleTapPending(owner, false);

			for(DoubleTapHandler current : TripleTapManager.getListeners(owner))
				current.refresh();
		}
	}
}
