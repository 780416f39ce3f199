/*
 * A dialog preference that stores a single date as an RFC 3339 date-only string. When the dialog
 * opens, the stored string is parsed into a DatePicker, or the current date is used if nothing is
 * stored. On a positive close, the picker's day, month and year are written back, and listeners
 * are notified. The summary shows the stored date unless shouldDisableDependents reports true, in
 * which case it is blank.
 */
package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

public class DatePickerPreference extends DialogPreference
{
	private DatePicker picker = null;
	
	public DatePickerPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		enablePersistence();
	}

	/**
	 * Both constructors call this so that persistString writes the picked date to shared
	 * preferences under this preference's key.
	 */
	private void enablePersistence()
	{
		setPersistent(true);
	}
	
	/**
	 * The empty default makes a missing key fall into the setToNow branch. getSummary and
	 * onBindDialogView both read the date through here.
	 */
	private Time getPersistedTime()
	{
		//get
		String publishTime = getPersistedString("");

		//init
		Time valueTime = new Time();
		
		if (publishTime == null || publishTime.length() == 0)	//check if persistent value is valid
		{
			valueTime.setToNow();
		}
		else
		{
			//parse
			valueTime.parse3339(publishTime);
		}
		
		//ret
		return valueTime;
	}
	
	@Override
	public CharSequence getSummary()
	{
		//clear summary
		if (shouldDisableDependents())
		{
			return "";
		}
		else
		{
			return "Currently set to " + getPersistedTime().format3339(true);
		}
	}

	@Override
	protected void onBindDialogView(View view)
	{
		//get controls
		this.picker = (DatePicker) view;
		
		//init
		Time valueTime = getPersistedTime();
		// Time and DatePicker both count months from 0, so the month passes through unchanged. No
		// change listener is needed because the value is read back only in onDialogClosed.
		this.picker.init(valueTime.year, valueTime.month, valueTime.monthDay, null);

		//base
		super.onBindDialogView(view);
	}

	@Override
	protected View onCreateDialogView()
	{
		//create picker control
		return new DatePicker(getContext());
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		//check
		if (positiveResult)
		{
			//format
			Time selectedTime = new Time();
			// Time.set takes day, month and year in that order. format3339(true) then gives the
			// date-only form yyyy-mm-dd, which getPersistedTime can parse back.
			selectedTime.set(this.picker.getDayOfMonth(), this.picker.getMonth(), this.picker.getYear());
			
			//store
			persistString(selectedTime.format3339(true));
			
			//notify
			notifyChanged();
		}

		//base
		super.onDialogClosed(positiveResult);
	}

	public DatePickerPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		enablePersistence();
	}
}
