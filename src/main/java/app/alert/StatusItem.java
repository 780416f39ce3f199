/*
 * Lists the kinds of status item, with NONE first at ordinal 0.
 */
package app.alert;

public enum StatusItem
{
	NONE,
	BATTERY,
	SIGNAL,
	VOICE,
	TEMPERATURE,
	ALARM,
	WIFI,
	CLOCK,
	DATE,
	DATAUSEAGE
};
