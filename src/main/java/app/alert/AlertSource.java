/*
 * Alert source values; a failed thumbnail load sets pending state to NONE.
 */
package app.alert;

public enum AlertSource
{
	NONE,
	CLEAR,
	SMS,
	CALLS,
	WHATSAPP,
	VIBERMSG,
	VIBERCALL
}
