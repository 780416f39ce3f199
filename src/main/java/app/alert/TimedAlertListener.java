package app.alert;

/**
 * Callbacks of the timed alerts: a level change and a change of the scheduled alerts.
 */
public interface TimedAlertListener
{
	public void onAlertLevelChanged(AlertLevel level);
	public void onAlertsScheduled();
}
