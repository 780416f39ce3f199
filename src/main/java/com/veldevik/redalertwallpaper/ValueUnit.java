package com.veldevik.redalertwallpaper;

/**
 * Unit of a SeekBarPreference value, chosen by its unit attribute.
 */
public enum ValueUnit {
	NONE,
	PERCENT,
	MINUTES,
	DEGREE,
	TIMETWODIGITS
}
