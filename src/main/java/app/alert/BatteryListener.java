package app.alert;

/**
 * Callbacks of the battery: its alert level changed (falling is true when it fell), charging
 * started or stopped, or a reading came in while an indicator shows the battery.
 */
public abstract interface BatteryListener
{
  public abstract void onAlertChanged(AlertLevel alert, boolean falling);
  public abstract void onChargingChanged(boolean charging);
  public abstract void onBatteryRead();
}
