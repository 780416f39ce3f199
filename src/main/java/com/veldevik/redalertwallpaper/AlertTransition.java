/*
 * Lists transition states as bare enum constants, with no fields or behavior.
 */
package com.veldevik.redalertwallpaper;

enum AlertTransition
{
	NONE,
	
	ALERT_TO_PICTUREALERT_S1,
	ALERT_TO_PICTUREALERT_S2,
	
	PICTUREALERT_TO_ALERT_S2,
	PICTUREALERT_TO_ALERT_S1,
	PICTUREALERT_CHANGE_SOURCE,
	
	PICTUREALERT
}
