/*
 * Receives FileDialog results: a chosen path or a cancellation, each with the request code.
 */
package app.alert;

public interface FileDialogListener {

    public void onFileChosen(String path, String requestCode);

    public void onChoiceCancelled(String requestCode);

}
