/*
 * Feeds touch events to a GestureDetector whose callbacks go to DoubleTapListener. The tap state,
 * handler and DoubleTapHandler list are shared with that listener and with PendingTapRunnable
 * through static accessors. The prefTripleTap setting decides whether a double tap refreshes at
 * once or waits for a possible third tap. It is read when the first handler is added and again on
 * every preference change.
 */
package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import app.alert.DoubleTapHandler;

import java.util.Vector;

// Problem: We get notified of double tap before we know there was a triple tap
// Solution: If triple tap is on - then wait for a single tap, if not then refresh on double-tap

public class TripleTapManager implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private final Runnable pendingTapRunnable = new PendingTapRunnable(this);

	/**
	 * True from a double tap until a third tap or the pending-tap runnable clears it.
	 */
	private boolean singleTapPending = false;
	private boolean tripleTapEnabled = false;

	private DoubleTapListener gestureListener = null;
	private GestureDetector gestureDetector;
	private Handler handler;
	private SharedPreferences prefs;
	private Context context;
	private Vector<DoubleTapHandler> listeners = new Vector<>();


	TripleTapManager(Context serviceContext)
	{
		this.gestureListener=new DoubleTapListener(this);
		this.gestureDetector=new GestureDetector(serviceContext, this.gestureListener);
		this.gestureDetector.setOnDoubleTapListener(this.gestureListener);
		this.handler=new Handler();
		this.prefs=serviceContext.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
		this.context=serviceContext;
	}

	static Vector<DoubleTapHandler> getListeners(TripleTapManager manager)
	{
		return manager.listeners;
	}

	static boolean isSingleTapPending(TripleTapManager manager)
	{
		return manager.singleTapPending;
	}

	static boolean isTripleTapEnabled(TripleTapManager manager)
	{
		return manager.tripleTapEnabled;
	}

	static Context getContext(TripleTapManager manager)
	{
		return manager.context;
	}

	static Handler getHandler(TripleTapManager manager)
	{
		return manager.handler;
	}

	static Runnable getPendingTapRunnable(TripleTapManager manager)
	{
		return manager.pendingTapRunnable;
	}

	static void setSingleTapPending(TripleTapManager manager, boolean pending)
	{
		manager.singleTapPending=pending;
	}

	public boolean onTouch(MotionEvent event)
	{
		gestureDetector.onTouchEvent(event);
		// Always reports the event as consumed, whatever the detector made of it.
		return true;
	}

	public void addListener(DoubleTapHandler listener)
	{
		this.listeners.add(listener);

		// Only the first handler clears any stale pending tap and starts watching preferences,
		// loading the setting at once.
		if(this.listeners.size()==1)
		{
			this.singleTapPending=false;
			this.prefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(prefs, null);
		}
	}

	public void removeListener(DoubleTapHandler listener)
	{
		if(!this.listeners.remove(listener))
			Log.e("RedAlertWallpaper:DoubleTapListener", "Listener to remove not found");

		if(this.listeners.isEmpty())
		{
			// With no handlers left, a scheduled pending tap is dropped so its delayed refresh
			// never runs.
			this.handler.removeCallbacks(this.pendingTapRunnable);
			this.prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences changedPrefs, String key)
	{
		// Here prefs is the field, not changedPrefs. Triple tap defaults to on.
		this.tripleTapEnabled = prefs.getBoolean("prefTripleTap", true);
	}
}
