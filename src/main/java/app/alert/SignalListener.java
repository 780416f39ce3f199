package app.alert;

/**
 * Callbacks of the signal: a reading came in (switched is true when the active network changed
 * between Wi-Fi and mobile), or its alert level changed (falling is true when it fell).
 */
public interface SignalListener {
    public void onSignalRead(boolean switched);
    public void onColorSelected(AlertLevel level, boolean falling);
}
