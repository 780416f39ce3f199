package app.alert;

import android.net.Uri;

/**
 * Callbacks of an alert source: its level changed (falling is true when it fell or was dismissed),
 * or the picture it shows changed.
 */
public interface AlertProviderListener
{
	public void onAlertLevelChanged(AlertLevel level, boolean falling, AlertProvider source);
	public void onAlertUpdated(Uri photoUri, AlertSource type, AlertProvider source, long time, int count);
}
