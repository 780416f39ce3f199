/*
 * Static helpers used across the app. They search for bytes with Knuth-Morris-Pratt, load
 * MediaPlayer sounds from a raw resource or a file path, and read notification text out of
 * RemoteViews by reflection. They also format durations and read or write the doze_always_on
 * secure setting on Android S and later.
 */
package com.veldevik.redalertwallpaper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class RedAlertUtils {

	
	
	// prefix table for the Knuth-Morris-Pratt search in indexOfBytes
	private static int[] computePrefixTable(byte[] search)
	{
		int[] prefixes = new int[search.length];
		int len = 0;
     
         int i = 1;
         while(i < search.length)
         {
             while(len > 0 && search[len] != search[i])
                 len = prefixes[len - 1];
 
             if(search[len] == search[i])
                 len++;
             prefixes[i] = len;
             i++;
         }
         return prefixes;
   }   
	

	/**
	 * Returns a prepared player, or null after releasing it if any step throws; the caller owns
	 * the returned player and must release it.
	 */
	public static MediaPlayer loadRawSound(Context context, int id, int streamType) {
		MediaPlayer sound;

		sound = new MediaPlayer();
		AssetFileDescriptor afd;
		try {
			afd = context.getResources().openRawResourceFd(id);
			sound.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();

			
			sound.setAudioStreamType(streamType);
			sound.prepare();
		} catch (Exception e) {
			Log.e("RedAlert:Other", "Loading sound error: " + e.getMessage());
			sound.release();
			return null;
		}
		Log.d("RedAlert:Other","Loaded sound from ressource");
		return sound;

	}

	/**
	 * Rejects media whose prepared video height is above 0, releasing the player; a failure in any
	 * step also releases it and returns null.
	 */
	public static MediaPlayer loadFileSound(Context context, String filepath, int streamType) {
		MediaPlayer sound;

		sound = new MediaPlayer();
		try {
			sound.setDataSource(filepath);

			sound.setAudioStreamType(streamType);
			sound.prepare();
			sound.setLooping(false);
			if (sound.getVideoHeight() > 0 || sound.isLooping())
				
				{

					// The player is released here, as is a player that fails in the catch block.
					sound.release();
					Log.w("RedAlert:Other", "Sound file contains video or is looping -"  + filepath);

					return null;
				}
		} catch (Exception e) {
			Log.e("RedAlert:Other", "Loading sound error: " + e.getMessage() + " Path: " + filepath);
			sound.release();
			return null;
		}
		Log.d("RedAlert:Other", "Loaded sound from " + filepath);
		return sound;

	}
	


	/**
	 * Reads the hidden mActions list of the view. For each action it collects the value, type and
	 * view id fields under either naming form, keeping only entries whose type is 9 or 10, keyed
	 * by view id. It returns null for a null view, when no mActions field exists, or on any
	 * reflection error.
	 */
	public static AlertText extractNotificationContent(RemoteViews view) {
	    AlertText notificationContent = new AlertText();


	    if (view == null) {
	        return null;
	    }

	    // Use reflection to examine the mActions member of the given RemoteViews object.
	    // It's not pretty, but it works.

	    Class<?> secretClass = view.getClass();

	    try {

	        Map<Integer, String> text = new HashMap<>();

	        Field[] outerFields = secretClass.getDeclaredFields();
	        for (int i = 0; i < outerFields.length; i++) {

	            if (!outerFields[i].getName().equals("mActions")) continue;

	            outerFields[i].setAccessible(true);

	            @SuppressWarnings("unchecked")
	            ArrayList<Object> actions = (ArrayList<Object>) outerFields[i].get(view);
	            for (Object action : actions) {
	            	Integer viewId = null;
	            	Integer methodorType = null;
	            	Object valueObject=null;
	            	for (Field field : action.getClass().getDeclaredFields()) {
	                    field.setAccessible(true);
	                    if (field.getName().equals("value") || field.getName().equals("mValue")) { 
	                        valueObject = field.get(action);
	                       
	                    } else if (field.getName().equals("type") || field.getName().equals("mType")) {
	                        methodorType = field.getInt(action);
	                    } else if (field.getName().equals("viewId") || field.getName().equals("mViewId")) {
	                        viewId = field.getInt(action);
	                    } 
	                }

// if previous was unsuccessful then try again with the superclasses' fields (newer platforms spread them over several classes)
	            	for (Class<?> superclass = action.getClass().getSuperclass(); viewId == null && superclass != null; superclass = superclass.getSuperclass())
	            		for (Field field : superclass.getDeclaredFields()) {
	                    field.setAccessible(true);
	                    if (field.getName().equals("value") || field.getName().equals("mValue")) { 
	                        valueObject = field.get(action);
	                       
	                    } else if (field.getName().equals("type") || field.getName().equals("mType")) {
	                        methodorType = field.getInt(action);
	                    } else if (field.getName().equals("viewId") || field.getName().equals("mViewId")) {
	                        viewId = field.getInt(action);
	                    } 
	                }
	            	
	            	// A later action for the same view id overwrites the earlier text.
	            	if (viewId != null &&  methodorType !=null  && valueObject != null && (methodorType == 9 || methodorType == 10) )
	            		text.put(viewId, valueObject.toString());
	               
	            }

	            // An id with no stored text leaves that field null.
	            notificationContent.label = text.get(android.R.id.title);
	            notificationContent.value = text.get(16909082);
	            notificationContent.detail = text.get(android.R.id.accessibilityActionPageUp);
	            
	            return notificationContent;
	        }
	    } catch (Exception e) {
	            Log.d("RedAlert:Other", "Error while pasring notficiation content view: " + e.getMessage());
	    }
	    return null;


	}

	
	/**
	 * With left 10, right 20 and val 15, the fraction is 0.5, giving 50, or 0.5 when reverse is
	 * set. Equal left and right give an infinite or NaN float.
	 */
	public static float interpolatePercent(float left, float right, float val, boolean reverse)
	{
    
		return (val - left) / (right - left) * (reverse ? 1 : 100);
	}
	

	/**
	 * Returns the largest whole unit, truncated. For example, 90,000,000 ms gives "1d", 5,400,000
	 * gives "1h", and anything under a second gives "0s".
	 */
	public static String formatDuration(long millis)
		{
		
		
		long dd = millis/86400000;
		if (dd>0)
			return String.valueOf((int)dd) + "d";
		
		long hh = millis/3600000;
		if (hh>0)
			return String.valueOf((int)hh) + "h";
			
		long mm = millis/60000;
		if (mm>0)
			return String.valueOf((int)mm) + "m";
		
		return String.valueOf((int)(millis/1000)) + "s";
		}
	
	/**
	 * Switches to days from 5940 minutes and to hours from 99 minutes, rounding. For example, 100
	 * gives "2h", 6000 gives "4d", and 98 stays "98m".
	 */
	public static String formatMinutes(int mm)
		{
		
	
		if (mm/5940 >0)
			return String.valueOf(Math.round(mm/1440f)) + "d";
		if (mm/99 >0)
			return String.valueOf(Math.round(mm/60f)) + "h";
			
		
		return String.valueOf(mm) + "m";
		}
	
	
	/**
	 * True only on Android S or later when the setting exists, whatever its value.
	 */
	public static boolean hasDozeAlwaysOn(ContentResolver resolver)
	{
			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				{
					android.provider.Settings.Secure.getInt(resolver, "doze_always_on");
					return true;
				}
				return false;
					
			}
			catch (android.provider.Settings.SettingNotFoundException e)
			{
				return false;
			}
	}
	
	 
	
	/**
	 * Returns the first index where search starts, or -1 if it is absent or the haystack is empty.
	 * For haystack "xABAB" and search "ABAB", the match completes at i=4, giving 4-4+1=1.
	 */
	public static int  indexOfBytes (byte[] haystack, byte[] search)
		{
		
        int[] prefixes = computePrefixTable(search);
     
         if (haystack.length == 0)
             return -1;
         int j = 0;
     
         for ( int i = 0; i < haystack.length; i++)
         {
             // On a mismatch, j falls back through the prefix table instead of restarting, so the
             // haystack is scanned once without backing up.
             while(j > 0 && search[j] != haystack[i])
                 j = prefixes[j - 1];
 
             if(search[j] == haystack[i])  // we have a match
                 j++;
 
             if(j == search.length) // where is it in bigger buffer
                 return i - search.length + 1;
         }
     
         return -1;
		}
	
	
	/**
	 * A missing setting, or a platform below S, leaves the value 0 and returns false.
	 */
	public static boolean isDozeAlwaysOnEnabled(ContentResolver resolver)
	{
		int always = 0;
	
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
			try
				{
				
				always = android.provider.Settings.Secure.getInt(resolver, "doze_always_on");
				} 
			catch (android.provider.Settings.SettingNotFoundException e)
			{
			
			}
	     
			}
		return always>0;
	}

	static boolean isUriChanged(Uri oldValue, Uri newValue)
	{
		// Safe with nulls: two nulls give false, one null gives true, and otherwise the values are
		// compared with equals.
		return oldValue == null || newValue == null ? oldValue != newValue : !oldValue.equals(newValue);
	}
	
	
	/**
	 * Writing a Secure setting needs the WRITE_SECURE_SETTINGS permission; any exception,
	 * including a denied permission, returns false, as does any platform below S.
	 */
	public static boolean setDozeAlwaysOn(boolean enable, ContentResolver resolver)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
					try
					{
					return android.provider.Settings.Secure.putInt(resolver, "doze_always_on", enable? 1:0);
					} catch (Exception e)
					{
						Log.e("RedAlert:Other", "Error setting doze_always_on: "+ e.getMessage());
						return false;
					}
	     
			}
		return false;

	}
	

}
