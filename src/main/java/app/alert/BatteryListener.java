package app.alert;

/**
 * Callbacks of the battery: its alert level changed (falling is true when it fell), the charger
 * was plugged in or out, or a reading came in while an indicator shows the battery.
 */
public abstract interface BatteryListener
{
  public abstract void onAlertChanged(AlertLevel alert, boolean falling);
  public abstract void onPluggedInChanged(boolean pluggedIn);
  public abstract void onBatteryRead();
}
