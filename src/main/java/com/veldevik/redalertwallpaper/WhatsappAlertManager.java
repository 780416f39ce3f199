/*
 * Turns message notifications posted by the com.whatsapp package into alert levels for registered
 * listeners. The first listener makes it watch preferences, and the enable setting starts or stops
 * it. Starting checks contact permission, initializes contact storage and subscribes to the
 * controller. Each message notification carrying the marker text yields a sender name, which is
 * looked up for a contact rank; the level is the higher of a count-threshold level and the rank
 * level. Level changes go out through onAlertLevelChanged and other changes through
 * onAlertUpdated, and removing the message notification returns the level to GREEN.
 */
package com.veldevik.redalertwallpaper;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import app.alert.AlertLevel;
import app.alert.AlertProviderListener;
import app.alert.AlertSource;
import app.alert.PermissionHelper;
import app.alert.PostedNotificationListener;
import app.alert.StringResources;
import app.alert.AlertProvider;
import app.contactfilter.ContactFilterStorage;
import app.contactfilter.ContactInfo;

import java.util.Vector;

public class WhatsappAlertManager implements SharedPreferences.OnSharedPreferenceChangeListener, PostedNotificationListener, AlertProvider
{
	private Vector<AlertProviderListener> listeners = new Vector<>();
	private SharedPreferences prefs;
	private AlertLevel level = AlertLevel.GREEN;
	private PostedNotification lastNotification;
	private Context context;
	/**
	 * photoUri and photoTimeMillis describe the picture shown with an alert; the time is set when
	 * a new picture is chosen and is 0 when there is none.
	 */
	private Uri photoUri;
	private int redThreshold;
	private int yellowThreshold;
	private long photoTimeMillis;
	private boolean enabled=false;
	private boolean ignoreGroups;
	private boolean showSenderName;
	private boolean dismissNotifications;
	private boolean started=false;
	private boolean showPhoto;
	private boolean useSmsContacts;
	private String customReason=null;
	private NotificationConnector controller=null;
	/**
	 * Messages counted since the last clear; onNotificationPosted decides which messages count.
	 */
	private int messageCount=0;
	private String alertText=null;
	/**
	 * Highest contact rank seen since the last clear, 0 when none; ranks 1 and 2 force at least
	 * YELLOW and RED.
	 */
	private int lastContactRank=0;
	
	WhatsappAlertManager(Context context, NotificationConnector controller)
	{
		this.context=context;
		this.prefs=this.context.getSharedPreferences("redalertsettings", Context.MODE_PRIVATE);
		this.controller=controller;
	}
	
	public static String[] getRequiredPermissions()
	{
		return new String[]{ Manifest.permission.READ_CONTACTS };
	}
	
	private void stop()
	{
		if(started)
		{
			Log.d("RedAlertWallpaper:WhatsappAlertManager","Stopping");
						
			controller.removeListener(this);
			// reset may cancel the last notification when dismissNotifications is on.
			reset();
			started=false;
		}
	}
	
	private void start()
	{
		if(!started && isAttached())
		{
			// Without contact permission the enable setting is switched off in storage, so later
			// preference reads leave this off until it is turned on again.
			if(!PermissionHelper.hasPermissions(getRequiredPermissions(), context))
			{
				Log.w("RedAlertWallpaper:WhatsappAlertManager","Missing system permission to start up, disabling self in settings and abort");
				
				SharedPreferences.Editor editor=prefs.edit();
				
				editor.putBoolean("prefWhatsappEnable", false);
				editor.commit();		
				
				enabled=false;
				
				return;
			}
			
			// The contact store is set up before the controller can deliver notifications, because
			// onNotificationPosted looks senders up in it.
			ContactFilterStorage.initialize(context);
			controller.addListener(this);
			started=true;
			Log.d("RedAlertWallpaper:WhatsappAlertManager","Started up");
		}
	}
	
	@Override
	public String describe(boolean extended)
	{
		if(level!=AlertLevel.GREEN)
		{
			// Sender name only for the extended form; otherwise the custom reason, else a count
			// text, e.g. 1 gives "Incoming Transmission" and 3 gives "3 Incoming Transmissions".
			if(extended && showSenderName && alertText!=null && alertText.length()>0)
				return alertText;
			else
			{
				String message=customReason;

				if(customReason==null)
				{
					if(messageCount==1)
						message="Incoming Transmission";
					else
						message=messageCount+" Incoming Transmissions";
				}

				return message;
			}
		}
		else
			return null;
	}
	
	@Override
	public boolean onNotificationRemoved(PostedNotification info)
	{
		// Returns false for other packages and true once the notification is taken as this
		// manager's.
		if(!info.packageName.equalsIgnoreCase("com.whatsapp"))
			return false;

		if(level==AlertLevel.GREEN)
		{
			// A dismissed message below the thresholds no longer counts toward them.
			if(info.id==1)
				messageCount=0;
			return true;
		}
		
		if(info.id==1) // Message notification
		{
			// Only a removal after counted messages clears the alert and tells listeners GREEN
			// with true as the flag.
			if(messageCount>0)
			{
				Log.d("RedAlertWallpaper:WhatsappAlertManager","Dismissed Message Notification");
								
				messageCount=0;
				lastContactRank=0;
				photoTimeMillis=0;
				alertText=null;
				photoUri=null;
				level=AlertLevel.GREEN;
				
				for(AlertProviderListener current : listeners)
					current.onAlertLevelChanged(level, true, this);
			}
		}
		else
			Log.d("RedAlertWallpaper:WhatsappAlertManager","Unhandled remove notification"+info.id+" (uninteresting or filtered)");
		
		return true;
	}

	@Override
	public void reset()
	{
		level=AlertLevel.GREEN;
		
		// The last notification is cancelled only with that setting on and a controller present;
		// the fields are cleared either way, with no listener call.
		if(this.dismissNotifications && this.isAttached() && lastNotification!=null)
		{
			Log.d("RedAlertWallpaper:WhatsappAlertManager","Cancelling Notifications");
			this.controller.cancelNotification(this.lastNotification);
		}
		
		messageCount=0;
		lastNotification=null;
		alertText=null;
		photoUri=null;
		lastContactRank=0;
		photoTimeMillis=0;
	}

	@Override
	public boolean onNotificationPosted(PostedNotification info)
	{
		if(!info.packageName.equalsIgnoreCase("com.whatsapp"))
			return false;

		if(info.id==1) // Message notification
		{
			// The ticker text must contain the localized marker; what remains after removing it is
			// the sender, or sender plus group.
			String detailString= info.extras.getString("Notification_TickerText");
			
			if(detailString!=null)
			{
				String whatsappMarkerString=context.getString(StringResources.whatsapp_notification_marker);
				
				if(detailString.contains(whatsappMarkerString))
				{
					lastNotification=info;
					
					String messageString=detailString.replace(whatsappMarkerString,"").trim();
					
					String senderName=null;
					String groupName=null;
					boolean isGroup=false;
					
					// Example: "Alice @ Team" has its last "@" at index 6, so groupName is "@
					// Team" and senderName is the first 5 characters, "Alice"; an "@" at index 0
					// leaves an empty sender, which is skipped.
					if(messageString.contains("@"))
					{
						isGroup=true;
						
						int indexGroup=messageString.lastIndexOf("@");
						groupName=messageString.substring(indexGroup).trim();
						senderName=messageString.substring(0, Math.max(0, indexGroup-1)).trim();
						
						Log.d("RedAlertWallpaper:WhatsappAlertManager","New group message from "+senderName+" Group: "+groupName);
					}
					else
					{
						senderName=messageString;
						isGroup=false;
						Log.d("RedAlertWallpaper:WhatsappAlertManager","New direct message from "+senderName);
					}
					
					// Empty senders, and group messages while ignoreGroups is on, change nothing.
					if(senderName.length()>0 && (!isGroup || !ignoreGroups))
					{
						boolean contactChanged=false;

						// A sender ranked at least as high as the highest seen, or any sender
						// while that is 0, becomes the shown one.
						if(lastContactRank==0)
							contactChanged=true;

						ContactFilterStorage store=ContactFilterStorage.waitForInstance();
						ContactInfo result=store.lookupContactByName(senderName, useSmsContacts?1:2);
						AlertLevel newLevel=AlertLevel.GREEN;
						boolean countChanged=false;
						int newContactRank=result.filter;

						if(newContactRank>=lastContactRank)
						{
							lastContactRank=newContactRank;
							contactChanged=true;
						}

						// With any threshold set, every message counts: with yellow 2 and red 4,
						// the 2nd message gives YELLOW and the 4th RED. With none set, only
						// messages from ranked contacts count and the level comes from rank alone.
						if(redThreshold>0 || yellowThreshold>0) // Thresholds set so every message counts
						{
							messageCount++;

							Log.d("RedAlertWallpaper:WhatsappAlertManager","New Messages (total): "+messageCount);

							if(redThreshold>0 && messageCount>=redThreshold)
								newLevel=AlertLevel.RED;
							else if(yellowThreshold>0 && messageCount>=yellowThreshold)
								newLevel=AlertLevel.YELLOW;

							countChanged=true;
						}
						else // Only increment for filtered
						{
							if(result.filter>0)
							{
								messageCount++;
								Log.d("RedAlertWallpaper:WhatsappAlertManager", "New Messages (filtered): " + messageCount);
								countChanged=true;
							}
						}

						AlertLevel levelForRank=AlertLevel.GREEN;

						switch(lastContactRank)
						{
							case 1:
								levelForRank=AlertLevel.YELLOW;
								break;

							case 2:
								levelForRank=AlertLevel.RED;
								break;
						}

						// The level is the higher of the count level and the rank level by
						// getValue(), e.g. count YELLOW with rank 2 gives RED.
						if(newLevel.getValue()<levelForRank.getValue()) // Contact Rank > Threshold
							newLevel=levelForRank;

						Uri newPhotoUri=null;
						long newPhotoTimeMillis=0;
						boolean photoHasChanged=false;
						boolean syncPhoto=false;

						// A new shown sender sets alertText; a photo is kept only for a raised
						// level with showPhoto on, else photoUri becomes null.
						if(contactChanged)
						{
							alertText=senderName;

							if(newLevel!=AlertLevel.GREEN && this.showPhoto)
							{
								newPhotoUri=result.photoUri;
								newPhotoTimeMillis = System.currentTimeMillis();
							}

							// URIs compare by equals when both exist; otherwise a change between
							// null and non-null counts as changed.
							if(newPhotoUri!=null && photoUri!=null)
							{
								if(!newPhotoUri.equals(photoUri))
									photoHasChanged=true;
							}
							else if(newPhotoUri!=photoUri)
								photoHasChanged=true;

							photoUri=newPhotoUri;

							// A differing timestamp alone also triggers an update.
							if(newPhotoTimeMillis!=photoTimeMillis)
								syncPhoto=true;

							photoTimeMillis=newPhotoTimeMillis;
						}

						// A level change is reported with false as the flag; otherwise any photo,
						// timestamp or count change goes out through onAlertUpdated.
						if(this.level!=newLevel)
						{
							this.level=newLevel;

							for(AlertProviderListener current : listeners)
								current.onAlertLevelChanged(level, false, this);
						}
						else if(photoHasChanged || syncPhoto || countChanged)
						{
							for(AlertProviderListener current : listeners)
								current.onAlertUpdated(photoUri, AlertSource.WHATSAPP, this, photoTimeMillis, messageCount);
						}
					}
					else
						Log.d("RedAlertWallpaper:WhatsappAlertManager", "Unhandled Whatsapp Notification - contact name empty - " + detailString);
				}
				else
					Log.d("RedAlertWallpaper:WhatsappAlertManager", "Unhandled Whatsapp Notification - marker not found - " + detailString);
			}
			else
				Log.d("RedAlertWallpaper:WhatsappAlertManager", "Unhandled Whatsapp Notification - ticker text empty");
		}
		else
			Log.d("RedAlertWallpaper:WhatsappAlertManager","Unhandled Whatsapp Notification - ID: "+info.id);
		
		return true;
	}

	@Override
	public ImageEntry getSettings()
	{
		ImageEntry settings=null;
		
		// A picture entry exists only with showPhoto on, a photo set and a raised level.
		if(showPhoto && photoUri!=null && level!=AlertLevel.GREEN)
		{
			settings=new ImageEntry();
			settings.timestamp=photoTimeMillis;
			settings.uri=photoUri;
			settings.count=messageCount;
			settings.source=AlertSource.WHATSAPP;
		}
		
		return settings;
	}

	public AlertLevel getAlertLevel()
	{
		return this.level;
	}
	
	public boolean isAttached()
	{
		return controller!=null;
	}
	
	public void addListener(AlertProviderListener listener)
	{
		if(!isAttached())
			return;
		
		// A duplicate is logged but still added, so it gets each callback twice and needs two
		// removals.
		if(this.listeners.contains(listener))
			Log.e("RedAlertWallpaper:WhatsappAlertManager", "Trying to double add listener");
		
		this.listeners.add(listener);
		
		if(this.listeners.size()==1) // First listener: start watching the preferences
		{
			Log.d("RedAlertWallpaper:WhatsappAlertManager","Preparing to start");
			
			this.prefs.registerOnSharedPreferenceChangeListener(this);
			// This first read may call start() at once when enabling is stored on.
			onSharedPreferenceChanged(prefs, null); 
		}
	}
	
	public void removeListener(AlertProviderListener listener)
	{
		if(!isAttached())
			return;
		
		// The last listener leaving unregisters and stops, which, if started, unsubscribes from
		// the controller and resets the alert.
		if(!this.listeners.remove(listener))
			Log.e("RedAlertWallpaper:WhatsappAlertManager", "Listener to remove not found");
		
		if(this.listeners.isEmpty())
		{
			Log.d("RedAlertWallpaper:WhatsappAlertManager","Shutting down");
			this.prefs.unregisterOnSharedPreferenceChangeListener(this);
			stop();
		}
	}

	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Rereads every setting whatever key changed. Example: yellow 5 with red 3 drops yellow to
		// 0; red 0 keeps yellow as the only threshold.
		enabled = this.prefs.getBoolean("prefWhatsappEnable", false);
		
		ignoreGroups = this.prefs.getBoolean("prefWhatsappIgnoreGroup", false);
		useSmsContacts = this.prefs.getBoolean("prefWhatsppUseSMSContacts", true);
		showSenderName = this.prefs.getBoolean("prefWhatsappShowName", true);
		showPhoto = this.prefs.getBoolean("prefWhatsappShowPhoto", true);
		dismissNotifications = this.prefs.getBoolean("prefWhatsappDismissNotifications", false);
		
		yellowThreshold = this.prefs.getInt("prefAlarmYellowWhatsapp", 0);
		
		redThreshold = this.prefs.getInt("prefAlarmRedWhatsapp", 0);

		// Defend against a wrong configuration and ensure it's handled as expected
		if (redThreshold <= yellowThreshold && redThreshold!=0)
			yellowThreshold = 0;

		// The custom text applies only while prefEnableCustomReasonWhatsapp reads false; an empty
		// one counts as none.
		if(!prefs.getBoolean("prefEnableCustomReasonWhatsapp", true))
		{
			this.customReason = prefs.getString("prefCustomReasonWhatsappText", null);

			if (customReason != null && customReason.length() == 0)
				customReason = null;
		}
		else
			this.customReason=null;

		// start and stop both ignore repeats through the started flag.
		if(enabled)
			start();
		else
			stop();
	}

}
