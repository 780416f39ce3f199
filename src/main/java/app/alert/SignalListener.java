package app.alert;

/**
 * Callback for alert visibility changes and colour choices.
 */
public interface SignalListener {
    public void onVisibilityChanged2(boolean visible);
    public void onColorSelected(AlertLevel color, boolean foregroundPlusWallpaper);
}
