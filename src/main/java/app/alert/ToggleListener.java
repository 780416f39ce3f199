package app.alert;

/**
 * Callback that receives the new checked state after a toggle.
 */
public interface ToggleListener {
    public void onToggled(boolean checked);
}
