package app.alert;

/**
 * Callbacks of the temperature: a reading came in while an indicator shows the temperature, or
 * its alert level changed (falling is true when it fell).
 */
public interface TemperatureListener {
  public void onTemperatureRead();
  public void onAlertColor(AlertLevel level, boolean falling);
}
