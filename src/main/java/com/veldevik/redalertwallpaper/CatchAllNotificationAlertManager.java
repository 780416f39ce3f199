/*
 * Turns notifications posted on the device into an alert level of GREEN, YELLOW or RED. Adding the
 * first listener registers for preference changes and reads the settings at once. Those settings
 * start or stop the manager, which attaches to the monitor with setListener. Each posted
 * notification that passes the flag and word filters raises count, and crossing a threshold
 * notifies every listener once. Removing a matching notification schedules resetRunnable one
 * second later, and a new matching post cancels that reset.
 */
package com.veldevik.redalertwallpaper;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import app.alert.AlertLevel;
import app.alert.AlertProviderListener;
import app.alert.PostedNotificationListener;
import app.alert.AlertProvider;

import java.util.Iterator;
import java.util.Vector;

public class CatchAllNotificationAlertManager  implements  SharedPreferences.OnSharedPreferenceChangeListener, PostedNotificationListener, AlertProvider
{


	
	/**
	 * Raw Vector of AlertProviderListener; adding the first entry sets up preferences and removing
	 * the last one shuts the manager down.
	 */
	private final Vector listeners = new Vector();
	
	private AlertLevel alertLevel = AlertLevel.GREEN;
	private boolean running = false;
	
	/**
	 * Set in onSharedPreferenceChanged; when non-null, describe returns it in place of the count
	 * text.
	 */
	private String customReason = null; 

	
	private NotificationConnector monitor = null;
	
	
	 private String includeFilter;
	 private String excludeFilter;
	 private boolean showTitle;
	 /**
	  * A threshold of 0 turns that level off; onSharedPreferenceChanged sets yellow to 0 when red
	  * is non-zero and not above it.
	  */
	 private int yellowThreshold;
	 private int redThreshold;

	 /**
	  * Matching posts since the last reset; onNotificationPosted increments it and reset sets it
	  * to 0.
	  */
	 private int count = 0;
	 /**
	  * Title of the first matching post only, cut to 25 characters; it is set to null from the
	  * second post on.
	  */
	 private String lastTitle = null;
	 
	 private boolean enabled;
	
	 private final SharedPreferences preferences;
	 private final Handler handler;
	 // clears the counter and returns to green once a dismissal has settled
	 private final Runnable resetRunnable = new CatchAllRemoveRunnable(this);
		

	/**
	 * new Handler() binds to the constructing thread's Looper, so construction must happen on a
	 * thread that has one. A null monitor makes addListener and removeListener do nothing.
	 */
	CatchAllNotificationAlertManager(final Context context, NotificationConnector monitor)
		{
		this.preferences = context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
		this.monitor = monitor;
		handler = new Handler();
		}

	// Static accessors for CatchAllRemoveRunnable
	static Vector<AlertProviderListener> getListeners(CatchAllNotificationAlertManager manager) {
		return manager.listeners;
	}

	static AlertLevel getAlertLevel(CatchAllNotificationAlertManager manager) {
		return manager.alertLevel;
	}

	static void setAlertLevel(CatchAllNotificationAlertManager manager, AlertLevel level) {
		manager.alertLevel = level;
	}

	static void setCount(CatchAllNotificationAlertManager manager, int count) {
		manager.count = count;
	}

	static void setLastTitle(CatchAllNotificationAlertManager manager, String title) {
		manager.lastTitle = title;
	}
	
	
	
	/**
	 * Filter words are lower-cased in onSharedPreferenceChanged, so matching ignores case and
	 * works on substrings. For example, filter "sale promo" against "Big SALE" finds "sale" and
	 * returns false. Null or empty text, or an empty filter, returns true.
	 */
	private boolean matchesExcludeFilter(String messagetitle)
	{
		// rejects text that contains any word of the exclude filter
		if (messagetitle != null) 
			messagetitle = messagetitle.toLowerCase();
		else
			messagetitle = "";
		if (excludeFilter != null && !excludeFilter.trim().isEmpty() && !messagetitle.isEmpty())
		{	
			for (String item : excludeFilter.trim().split("[ ]+"))
			{
				
				if (messagetitle.contains(item))
				{
					
					return false;
				}
			}
		}
		return true; 
	}
	
	/**
	 * Notifications with FLAG_NO_CLEAR or FLAG_ONGOING_EVENT set return false, so persistent
	 * notifications never count.
	 */
	private boolean isDismissableFlags(int flags)
	{
		if ((flags & Notification.FLAG_NO_CLEAR) == Notification.FLAG_NO_CLEAR)  // no-clear notification
			return false;
		if ((flags & Notification.FLAG_ONGOING_EVENT) ==  Notification.FLAG_ONGOING_EVENT)  // ongoing persistent notification
			return false;

		return true;
	}
	
	/**
	 * With a non-empty filter, null or blank text returns false. With filter "mail", "New Mail"
	 * returns true.
	 */
	private boolean matchesIncludeFilter(String messagetitle)
	{
	
		// accepts text that contains any word of the include filter; an empty filter accepts everything
		if (messagetitle != null) 
			messagetitle = messagetitle.toLowerCase();
		else messagetitle = "";
		if (includeFilter != null && !includeFilter.trim().isEmpty())
		{	
		
			if (!messagetitle.trim().isEmpty())
			{
				for (String item : includeFilter.trim().split("[ ]+"))
				{
					if (messagetitle.contains(item))
					{
						return true;
					}
				}
			}
			return false;
		}
	
		return true; 
	}

	/**
	 * Runs only while running; it detaches from the monitor and clears the count, the title and
	 * any pending reset.
	 */
	private void stop()
		{
		if (running)
			{
			Log.d("RedAlertWallpaper:CatchAllNotificationAlertManager", "Stopping");
			this.monitor.setListener(null);
			reset();
			this.running = false;
			}
		}
	

	/**
	 * Needs an attached monitor; a second call while running does nothing.
	 */
	private void start()
		{
		if (!running && isMonitorAttached()) {
			this.monitor.setListener(this);
			this.running = true;
			Log.d("RedAlertWallpaper:CatchAllNotificationAlertManager", "Started up");
		}
		} 


    

	@Override
	public String describe(boolean withcaption) {
		if (alertLevel != AlertLevel.GREEN)
			if (withcaption && this.showTitle && this.lastTitle != null && this.lastTitle.length() > 0 )
				return this.lastTitle;
			else
			{
				if (customReason != null)
					return customReason;
				return count ==1 ? "New System Notification" : String.valueOf(count) + " New Notifications";
			}
		else
			return null;
	}
	
	
	@Override
	public boolean onNotificationRemoved(PostedNotification info)
	{
		// The same filter as onNotificationPosted, so only notifications that could have raised the count
		// can schedule the reset.
		if (isDismissableFlags(info.flags) && matchesExcludeFilter(info.packageName) && matchesExcludeFilter(info.title) && (matchesIncludeFilter(info.packageName) || matchesIncludeFilter(info.title)))
		{
				
			Log.d("RedAlertWallpaper:CatchAllNotificationAlertManager", "Dismissed Message Notification, delayed");
			// Cancelling before posting makes repeated dismissals restart a single one-second wait
			// instead of queueing several resets.
			handler.removeCallbacks(resetRunnable);
			handler.postDelayed(resetRunnable, 1000);
			
		}
		else
			Log.d("RedAlertWallpaper:CatchAllNotificationAlertManager", "Dismissed Catchall message ignored due to filter - Package: " + info.packageName);
		
		
		return true;
		 
		
	}
	
	

	@Override
	public void reset() {
		this.alertLevel = AlertLevel.GREEN;
		this.count = 0;
		this.lastTitle = null;
		handler.removeCallbacks(resetRunnable);
	}
	
	@Override
	public boolean onNotificationPosted(PostedNotification info)
		{
		

		
		// Accepts only dismissable notifications whose package and title contain no exclude word,
		// and where at least one of them matches the include filter.
		if (isDismissableFlags(info.flags) && matchesExcludeFilter(info.packageName) && matchesExcludeFilter(info.title) && (matchesIncludeFilter(info.packageName) || matchesIncludeFilter(info.title)))
		{
			Log.d("RedAlertWallpaper:CatchAllNotificationAlertManager", "Catchall message passed filter - Sender: " + info.packageName);
			
			
			
			// new text filtered and it is not decoration or noise, new message arrived
			int counter = this.count + 1;

			// Only the first post keeps its title, so describe shows a title just for a single
			// notification.
			if (counter == 1 && info.id != -1)
				
			{
				this.lastTitle = info.title;
				if (lastTitle != null && lastTitle.length()>25 )
					lastTitle = lastTitle.substring(0, 25);
			}
			else this.lastTitle = null;
			// A new post during the one-second wait after a dismissal cancels the reset and keeps
			// the count growing.
			handler.removeCallbacks(resetRunnable);
			this.count = counter;
			Log.d("RedAlertWallpaper:CatchAllNotificationAlertManager", "New Catchall Notidication: " + counter + " Last Title: " + this.lastTitle);
			// One iterator serves whichever branch fires; each branch returns after notifying, so
			// it is used at most once.
			Iterator iterator = listeners.iterator();
			// With yellow 1 and red 2, the first post sets YELLOW and the second sets RED. Once
			// RED, later posts pass through without notifying.
			if (redThreshold>0 && counter >= redThreshold)

			{
				
					if (alertLevel != AlertLevel.RED)
					{
						alertLevel = AlertLevel.RED;
						while (iterator.hasNext())
							((AlertProviderListener) iterator.next()).onAlertLevelChanged(AlertLevel.RED, false, this);
						
						return true;
					}
				
			}
			if (yellowThreshold>0 && counter >= yellowThreshold)
				{
					if (alertLevel != AlertLevel.YELLOW && alertLevel != AlertLevel.RED)
					{
						alertLevel = AlertLevel.YELLOW;
						while (iterator.hasNext())
							((AlertProviderListener) iterator.next()).onAlertLevelChanged(AlertLevel.YELLOW, false, this);
						
						return true;
					}
				}

			// These two branches lower the level when the count sits below a threshold, for
			// example after preferences raised a threshold above the current count; listeners get
			// true in this case.
			if (yellowThreshold>0 && counter < yellowThreshold)
				if (alertLevel != AlertLevel.GREEN)
				{
					alertLevel = AlertLevel.GREEN;
					while (iterator.hasNext())
						((AlertProviderListener) iterator.next()).onAlertLevelChanged(AlertLevel.GREEN, true, this);
					
					return true;
				}
			
			if (redThreshold>0 && counter < redThreshold)
				if (alertLevel != AlertLevel.YELLOW && alertLevel != AlertLevel.GREEN)
				{
					// Yellow at 0 means that level is turned off, so dropping from RED goes
					// straight to GREEN.
					if (yellowThreshold != 0)
						alertLevel = AlertLevel.YELLOW;
					else
						alertLevel = AlertLevel.GREEN;
					while (iterator.hasNext())
						((AlertProviderListener) iterator.next()).onAlertLevelChanged(alertLevel, true, this);
					
					return true;
				}

		}
		else
		{
			Log.d("RedAlertWallpaper:CatchAllNotificationAlertManager", "Catchall message ignored due to filter - Package: " + info.packageName);
		}
		
		return true;
	
		}



	@Override
	public ImageEntry getSettings() {
		return null;
	}



	public AlertLevel getAlertLevel() {
		return alertLevel;
	}
	
	public boolean isMonitorAttached()
	{
		return this.monitor != null;
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		// Rereads every setting whatever the key, so addListener can call this with a null key to
		// load all of them.
		this.enabled = preferences.getBoolean("prefCatchAllNotificationEnable", false);
	
		this.showTitle = preferences.getBoolean("prefCatchAllNotificationShowTitle", true);
		
		this.includeFilter = preferences.getString("prefCatchAllNotificationIncludeFilter", "").toLowerCase();
		this.excludeFilter = preferences.getString("prefCatchAllNotificationExcludeFilter", "").toLowerCase();
		
		  this.yellowThreshold = preferences.getInt("prefAlarmYellowCatchAllNotification", 1);
		  this.redThreshold = preferences.getInt("prefAlarmRedCatchAllNotification", 2);
			
		  // For example, yellow 3 and red 2 become yellow 0, so only RED fires, at two posts.
		  if (this.redThreshold <= this.yellowThreshold && this.redThreshold != 0) // inconsistent
			  this.yellowThreshold = 0;

		  // The custom text is read only when this flag is false; an empty string counts as null.
		  if (!preferences.getBoolean("prefEnableCustomReasonCatchAllNotification", true)) 
			{
			  this.customReason = preferences.getString("prefCustomReasonCatchAllNotificationText", null);
			  if (this.customReason != null && this.customReason.length() == 0)
				  this.customReason = null;
			}
			else
				this.customReason = null;
					
	     
		if (this.enabled) 
			this.start();
		else
			this.stop();					
					
	}


	/**
	 * A duplicate is logged but still added, so that listener gets each change twice and needs two
	 * removals.
	 */
	public void addListener(AlertProviderListener listener) {
		if (!isMonitorAttached())
			return;
		if (listeners.contains(listener))
		{
			Log.e("RedAlertWallpaper:CatchAllNotificationAlertManager", "Trying to double add listener");
		}
			
		listeners.add(listener);
		
		// Only the first listener registers for preferences and loads them, which may start
		// monitoring.
		if (listeners.size() == 1)
		{
			Log.d("RedAlertWallpaper:CatchAllNotificationAlertManager", "Preparing to start");
			this.preferences.registerOnSharedPreferenceChangeListener(this);
			this.onSharedPreferenceChanged(preferences, null);
		}
	}


	public void removeListener(AlertProviderListener listener) {
		if (!isMonitorAttached())
			return;
		if(!listeners.remove(listener))
			Log.e("RedAlertWallpaper:CatchAllNotificationAlertManager", "Listener to remove not found");
			
		
		// When the last listener is removed, preference updates stop and the manager detaches from
		// the monitor.
		if (listeners.isEmpty())
		{
			Log.d("RedAlertWallpaper:CatchAllNotificationAlertManager", "Shutting down");

			this.preferences.unregisterOnSharedPreferenceChangeListener(this);
			this.stop();
		}
		
	}


	
	

}
