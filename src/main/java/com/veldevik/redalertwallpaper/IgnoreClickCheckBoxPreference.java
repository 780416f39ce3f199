/*
 * Check box preference whose three constructors each register the instance as its own change
 * listener. Because onPreferenceChange always returns false, a click never changes the stored or
 * shown value.
 */
package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;

public class IgnoreClickCheckBoxPreference extends CheckBoxPreference implements Preference.OnPreferenceChangeListener
{
	// rejects every change, so clicking never toggles the stored value
	
	public IgnoreClickCheckBoxPreference(Context context)
	{
		super(context);
		setOnPreferenceChangeListener(this);
	}

	public IgnoreClickCheckBoxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setOnPreferenceChangeListener(this);
	}

	public IgnoreClickCheckBoxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Returning false vetoes the click's change before it is persisted, so only code that sets
		// the value directly can change it.
		return false;
	}
}
