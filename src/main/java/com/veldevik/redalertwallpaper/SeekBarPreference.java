/*
 * A Preference that builds, in code, a row with a title, a SeekBar and a value label, and persists
 * an int. readAttributes fills in the range, unit, formatting flags and exponential mode from XML.
 * onCreateView lays out the row and sizes the title and label columns from measured text.
 * onProgressChanged maps bar progress to a value, lets the change listener veto it, clamps it to
 * min..max and the step, then shows and persists it. The stored value field links these steps:
 * onSetInitialValue sets it, onCreateView turns it into bar progress, and each accepted change
 * updates it.
 */
package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.alert.StyleableResources;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Static, so one step size applies to every instance. Both clampValue and the linear progress
	 * mapping round to multiples of it.
	 */
	public static int step=1;
	public int max=100;
	public int min=0;
	private ValueUnit unit=ValueUnit.NONE;
	/**
	 * Current value in user units, not bar progress. It is 50 until onSetInitialValue runs.
	 */
	private float value=50;
	private SeekBar seekBar;
	private TextView valueText;
	private TextView titleText;
	private LinearLayout container;
	private String formatText=null;
	private boolean child=false;
	/**
	 * When set, a value equal to min is shown as offText instead of a number.
	 */
	private boolean zeroIsOff=false;
	private boolean exponential=false;
	private String offText="Off";

	/**
	 * Used only to measure label width. For DEGREE it returns just the Fahrenheit figure, e.g. 20
	 * gives round(20*9/5+32)=68 and "68°F".
	 */
	private String formatValue(int value) {
		switch (unit) {
		case MINUTES:
		case NONE:
			return String.valueOf(value);
		case TIMETWODIGITS:
			return RedAlertUtils.formatMinutes(value);
		case PERCENT:
			return String.valueOf(value)+"%";
		case DEGREE:
			return String.valueOf(Math.round(value*9f/5f+32))+"\u00B0F";
		default:
			return String.valueOf(value);	
		}
	}
	
	/**
	 * Text actually shown in the label. For DEGREE it gives Celsius and Fahrenheit on two lines,
	 * e.g. 20 becomes "20°C" over "68°F".
	 */
	private String formatValueWithOff(int value) {
		if (zeroIsOff && value==min)
			return offText;

		switch (unit) {
		case MINUTES:
		case NONE:
			return String.valueOf(value);
		case TIMETWODIGITS:
			return RedAlertUtils.formatMinutes(value);
		case PERCENT:
			return String.valueOf(value)+"%";
		case DEGREE:
			return String.valueOf(value)+"\u00B0C"+"\n"+String.valueOf(Math.round(value*9f/5f+32))+"\u00B0F";
		default:
			return String.valueOf(value);	
		}
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		int unitCode;
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableResources.SeekBarPreference);

		min=a.getInteger(StyleableResources.SeekBarPreference_min, 0);
		// max comes from the standard android:max attribute in the AttributeSet, not from the
		// styleable array. If the attribute is missing, max is 100.
		max=attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
		formatText=a.getString(StyleableResources.SeekBarPreference_formatfortext);
		child=a.getBoolean(StyleableResources.SeekBarPreference_ischild, false);
		zeroIsOff=a.getBoolean(StyleableResources.SeekBarPreference_zeroisoff, false);
		exponential=a.getBoolean(StyleableResources.SeekBarPreference_exponential, false);
		unitCode=a.getInteger(StyleableResources.SeekBarPreference_unit, 0);
		// Unit codes 1 to 4 map to PERCENT, MINUTES, DEGREE and TIMETWODIGITS. 0 or any other code
		// gives NONE.
		switch (unitCode) {
		case 1:
			unit=ValueUnit.PERCENT;
			break;
		case 2:
			unit=ValueUnit.MINUTES;
			break;
		case 3:
			unit=ValueUnit.DEGREE;
			break;
		case 4:
			unit=ValueUnit.TIMETWODIGITS;
			break;
		default:
			unit=ValueUnit.NONE;
		}

		// Recycled only after every value has been copied into a field.
		a.recycle();
	}

	/**
	 * No AttributeSet means no attributes are read, so the field defaults apply: range 0 to 100,
	 * unit NONE, step display without off text.
	 */
	public SeekBarPreference(Context context) {
		super(context);
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		readAttributes(context, attrs) ;
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		readAttributes(context, attrs) ;
	}



	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onDependencyChanged(Preference dependency,
			boolean disableDependent) {
		super.onDependencyChanged(dependency, disableDependent);
		
		// Before onCreateView has run there are no child views to enable or disable.
		if (container==null)
			return;
		
		this.titleText.setEnabled(!disableDependent);
		this.seekBar.setEnabled(!disableDependent);
		this.valueText.setEnabled(!disableDependent);
		
	}


	
	private void persistValue(int value) {
     		persistInt(value);
		 
	}
	
	/**
	 * Out-of-range input returns the nearer bound without step rounding. In range, the value snaps
	 * to the nearest multiple of step, e.g. step 5 and 12 give round(2.4)*5=10.
	 */
	private int clampValue(int value) {
		if (value>max || value<min) 
			return value>max ? max : min;
		 if (value%step!=0) 
			 value=Math.round(value/(float)step)*step; 
		return value;
	}
	
	@Override
	public View getView(View convertView, ViewGroup parent) {
		// The row is built once and reused on later calls, so the widgets keep their state and
		// their listener.
		return container==null ? onCreateView(parent) : container;
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);
		
		container=new LinearLayout(getContext());
		
		
        LinearLayout.LayoutParams params;
		LinearLayout layout=new LinearLayout(getContext());
		titleText=new TextView(getContext());
		titleText.setText(this.getTitle());
		titleText.setTextSize(16);
		container.setPadding(50,5, 10, 5);
		titleText.setGravity(Gravity.LEFT);
 
		// Gap between the title and the bar. Child rows add 4 to it and to the title's left
		// padding.
		int xspacing=5;
		
		if (child) {
			titleText.setPadding(titleText.getPaddingLeft()+4, titleText.getPaddingTop(), titleText.getPaddingRight(), titleText.getPaddingBottom());
			 xspacing+=4;
		}
		
		// get width for title, xspacing is the padding to the seekbar
		int width=(int)(titleText.getPaint().measureText((String) this.getTitle())+xspacing);
		// if formatfortext width is larger, use it (the length of the text may vary by changing conditions)
		if (formatText!=null)
			width=Math.max(width, (int)(titleText.getPaint().measureText(formatText)+xspacing));
		
		params=new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity=Gravity.CENTER_VERTICAL;
		params.weight=0;
 
		LinearLayout.LayoutParams seekBarParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		seekBarParams.gravity=Gravity.RIGHT;
		seekBarParams.weight=1;

		layout.setOrientation (LinearLayout.HORIZONTAL);
		container.setOrientation(LinearLayout.VERTICAL);
		
		titleText.setLayoutParams(params);

		seekBar=new SeekBar(getContext());


		// In exponential mode the bar has floor(sqrt(max-min)) positions, e.g. a range of 0..50
		// gives 7, whose top maps to 49.
		if (exponential) 
			seekBar.setMax((int) Math.floor(Math.sqrt(max-min)));
		else
			seekBar.setMax(max-min);
		seekBar.setLayoutParams(seekBarParams);
		seekBar.setOnSeekBarChangeListener(this);


		valueText=new TextView(getContext());
		valueText.setTextSize(12.0f);
		valueText.setTypeface(Typeface.MONOSPACE,Typeface.ITALIC);
		valueText.setPadding(2, unit==ValueUnit.DEGREE ? 0:5, 0, 0);

		// A new bar's progress is 0, so this shows the text for min until the progress is set
		// further down.
		if (exponential) 
			valueText.setText(formatValueWithOff(seekBar.getProgress()*seekBar.getProgress()+min));
		else
			valueText.setText(formatValueWithOff(seekBar.getProgress()+min));
		
		// widest of the min and max value texts, and the off text if it is used
		float vWidth=Math.max(0, valueText.getPaint().measureText(formatValue(min)));
		vWidth=Math.max(vWidth,valueText.getPaint().measureText(formatValue(max)));
		if (zeroIsOff)
			vWidth =Math.max(vWidth, valueText.getPaint().measureText(offText));
		// The 2 extra pixels cover the label's left padding of 2.
		params=new LinearLayout.LayoutParams((int) vWidth+2,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity=Gravity.CENTER;
		params.weight=0;		
		valueText.setLayoutParams(params);

		
		layout.addView(titleText);
		layout.addView(seekBar);
		layout.addView(valueText);
		
		container.addView(layout);			
		
		container.setId(android.R.id.widget_frame);
		
		TextView summaryView=null;
		if (this.getSummary()!=null && this.getSummary().length()>0) {
			summaryView=new TextView(this.getContext());
			summaryView.setText(this.getSummary());
			container.addView(summaryView);
		}
		
		// setProgress notifies this listener with fromUser false when the progress changes, so
		// onProgressChanged refreshes the label and value without persisting. For example, value
		// 49 with min 0 gives progress 7 in exponential mode.
		if (exponential) 
			seekBar.setProgress((int) Math.round(Math.sqrt(value-min)));
		else
			seekBar.setProgress((int)value-min);
		
		// The row starts disabled when this preference reports that it should disable its
		// dependents.
		if (this.shouldDisableDependents()) {
			this.titleText.setEnabled(false);
			this.seekBar.setEnabled(false);
			this.valueText.setEnabled(false);
			if (summaryView!=null)
				summaryView.setEnabled(false);
		}

		return container;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// An absent default-value attribute yields 50.
		return a.getInt(index, 50);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		int mappedProgress;
		
		// Linear mode snaps progress to a step multiple before adding min, e.g. step 5, min 10 and
		// progress 12 give 10+10=20. Exponential mode squares the progress, e.g. progress 7 gives
		// 49 plus min.
		if (exponential) 
			mappedProgress =Math.round(progress*progress*step+min);
		else
			mappedProgress =Math.round(progress/(float)step)*step+min; 
		// When the change listener vetoes, a bar the user moved is put back at the stored value,
		// and value, label and storage stay unchanged.
		if (!this.callChangeListener(mappedProgress)) {
				if (fromUser)
					if (exponential) 
						seekBar.setProgress((int) Math.round(Math.sqrt(value-min)));
					else
						seekBar.setProgress((int)value-min);
		} else {
			if (fromUser) 
				if (exponential) 
					seekBar.setProgress((int) Math.round(Math.sqrt(step*mappedProgress-min)));
				else
					seekBar.setProgress(mappedProgress-min);
			// Clamping here keeps value within min..max before it is shown and stored.
			mappedProgress=clampValue(mappedProgress);
				
				value=mappedProgress;
			
			if (exponential) 
				valueText.setText(this.formatValueWithOff(mappedProgress));
			else	
				valueText.setText(this.formatValueWithOff(mappedProgress));
			// Only moves made by the user are persisted. Programmatic setProgress calls, including
			// the one in onCreateView, only update the value and the display.
			if (fromUser)
				persistValue(mappedProgress);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		
		// When restoring, the stored int is read with 50 as the fallback. Otherwise the XML
		// default is clamped, written and used.
		Object newValue=restorePersistedValue ?
			(Integer) getPersistedInt(50)
			: (Integer) defaultValue;
		newValue=clampValue((int)newValue);
			
		if (restorePersistedValue)
			value=(Integer)newValue;
		else {
			persistInt((Integer)newValue);
			value=(int) newValue;
		}
	}

}
