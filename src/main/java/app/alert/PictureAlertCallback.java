package app.alert;

/**
 * Callback for alert reset and colour changes.
 */
public interface PictureAlertCallback {
  public void onAlertReset();
  public void onAlertColor(AlertLevel c, boolean foregroundPlusWallpaper);
}
