/*
 * A dialog preference that stores a time of day as an "hour:minute" string and edits it with a
 * TimePicker. The two getSaved methods parse the stored string and return -1 when it does not
 * match the pattern; the summary and the dialog binding both use them. onDialogClosed writes the
 * picker's time back only when the dialog is confirmed.
 */
package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class TimePickerPreference extends DialogPreference {
	private TimePicker timePicker;

	private int getSavedHour() {
		int hour=-1;
		String time=getPersistedString("0:0");
		
		// Numbers are stored unpadded, e.g. 7:05 is saved as "7:5". The optional leading digit in
		// each part of the pattern accepts this.
		if (time!=null && time.matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
			String[] elements=time.split(":");
			hour=Integer.valueOf(elements[0]);
		}
		return hour;
	}
	
	private int getSavedMinute() {
		int minute=-1;
		String time=getPersistedString("0:0");
		
		if (time!=null && time.matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
			String[] elements=time.split(":");
			minute=Integer.valueOf(elements[1]);
		}
		return minute;
	}
	
	private void makePersistent() {
		this.setPersistent(true);
	}
	
	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		makePersistent();
	}

	public TimePickerPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		makePersistent();
	}

	@Override
	public CharSequence getSummary() {
		Time t=new Time();
		t.hour=getSavedHour();
		t.minute=getSavedMinute();
		return "Currently set to "+t.format("%R");
	}
	
	@Override
	protected void onBindDialogView(View view) {
		timePicker=(TimePicker) view;
		int hour=getSavedHour();
		int minute=getSavedMinute();
		
		// A value of -1 means there is no valid stored time, so the picker keeps its own initial
		// time.
		if (hour>=0 && minute>=0) {
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
		}
		super.onBindDialogView(view);
	}
	
	@Override
	protected View onCreateDialogView() {
		return new TimePicker(getContext());
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			persistString(timePicker.getCurrentHour()+":"+timePicker.getCurrentMinute());
			// Refreshes the displayed summary, which is rebuilt from the stored string.
			notifyChanged();
		}
		super.onDialogClosed(positiveResult);
	}

}
