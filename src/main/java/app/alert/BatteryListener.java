package app.alert;

/**
 * Callbacks for alert level and visibility changes.
 */
public abstract interface BatteryListener
{
  public abstract void onAlertChanged(AlertLevel alert, boolean force);
  public abstract void onVisibilityChanged3(boolean visible);
  public abstract void onAlertCleared();
}
