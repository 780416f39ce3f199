/*
 * Tells double taps from triple taps for TripleTapManager, reading and writing its tap state
 * through static accessors. With triple tap off, a double tap refreshes every DoubleTapHandler at
 * once. With it on, a double tap only marks a tap pending and schedules the pending-tap runnable.
 * A single tap that arrives before that runnable runs is taken as a triple tap and opens the Prefs
 * screen.
 */
package com.veldevik.redalertwallpaper;

import android.content.Intent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.alert.DoubleTapHandler;

class DoubleTapListener extends GestureDetector.SimpleOnGestureListener
{
	final TripleTapManager owner;

	DoubleTapListener(TripleTapManager owner)
	{
		super();

		this.owner=owner;
	}

	@Override
	public boolean onDoubleTap(MotionEvent event)
	{
		if (TripleTapManager.isTripleTapEnabled(owner)) // On - wait for single tap
		{
			TripleTapManager.setSingleTapPending(owner, true);
			// A third tap inside these 500 ms claims the gesture; otherwise PendingTapRunnable
			// does the double-tap refresh.
			TripleTapManager.getHandler(owner).postDelayed(TripleTapManager.getPendingTapRunnable(owner), 500);
		}
		else
		{
			for (DoubleTapHandler current : TripleTapManager.getListeners(owner))
				current.refresh();
		}

		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event)
	{
		if (TripleTapManager.isSingleTapPending(owner))
		{
			TripleTapManager.setSingleTapPending(owner, false);

			TripleTapManager.getHandler(owner).removeCallbacks(TripleTapManager.getPendingTapRunnable(owner));

			Log.d("RedAlertWallpaper:DoubleTapListener", "Triple Tap!");

			Intent intent = new Intent(Intent.ACTION_VIEW, null, TripleTapManager.getContext(owner), Prefs.class);
			// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			TripleTapManager.getContext(owner).startActivity(intent);

			return true;
		}
		else
			return super.onSingleTapUp(event);
	}
}
