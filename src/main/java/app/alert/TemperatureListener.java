package app.alert;

/**
 * Callback for alert reset and colour changes.
 */
public interface TemperatureListener {
  public void onAlertReset();
  public void onAlertColor(AlertLevel c, boolean foregroundPlusWallpaper);
}
