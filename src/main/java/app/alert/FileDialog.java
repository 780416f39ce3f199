/*
 * Lets the user browse the file system in an AlertDialog list and reports a chosen file or
 * directory to a FileDialogListener, tagged with the caller's request code. show() builds the
 * dialog, lists the start path or else the fallback path, and keeps that listing in the shared
 * listing field. Row clicks reach onItemSelected, which relists and reshows the dialog for
 * directories. A ".." row is put first whenever the listed directory has a parent, so click
 * indices are shifted by one. reportSelected reports the currently listed path, which is how a
 * directory is chosen.
 */
package app.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import java.io.File;

public class FileDialog {

    private final boolean selectDirectory;
    private final FileDialogListener listener;
    private final String requestCode;
    /**
     * Always false from the constructor, and read only through isCancelable.
     */
    private final boolean cancelable;
    private final String startPath;
    private final String fallbackPath;
    private final String defaultName;

    private AlertDialog.Builder dialogBuilder;
    private FileListing listing;

    public FileDialog(boolean directoryMode, String startPath, String defaultPath,
            String defaultName, FileDialogListener listener, String requestCode) {
        selectDirectory = directoryMode;
        cancelable = false;
        this.listener = listener;
        this.startPath = startPath;
        this.fallbackPath = defaultPath;
        this.defaultName = defaultName;
        this.requestCode = requestCode;
    }

    /**
     * Returns null when the path does not exist or a SecurityException denies access. Example: a
     * directory holding a and b yields names {"..", "a", "b"} and files {a, b}; when getParent()
     * is null, names is the filtered list with no ".." row. onItemSelected expects names after the
     * ".." row to line up with files index by index, so both are listed with the same filter.
     */
    private FileListing loadListing(String pathName) {
        File targetPath = new File(pathName);
        if (targetPath.exists() == false)
            return null;
        FileSelectionFilter ff = new FileSelectionFilter(this);
        FileListing buffer = new FileListing();
        try {
            String[] names = targetPath.list(ff);
            if (targetPath.getParent() != null) {
                int length = names != null ? names.length : 0;
                buffer.names = new String[length + 1];
                if (names != null)
                    System.arraycopy(names, 0, buffer.names, 1, names.length);
                buffer.names[0] = "..";
            } else
                buffer.names = names;
            buffer.files = targetPath.listFiles(ff);
            buffer.path = pathName;
            return buffer;
        } catch (SecurityException se) {
            Log.e("RedAlertWallpaper:FileDialog",
                    "Security exception while trying to get file list: " + se.getMessage());
            // Snap, we don't have access to this directory
            return null;
        }
    }

    private void reportCancelled() {
        listener.onChoiceCancelled(requestCode);
    }

    /**
     * Removes the ".." offset before indexing files. With names {"..", "a", "b"}, which 2 becomes
     * 1 and picks files[1], while which 0 becomes -1 and selects the parent of the listed path. A
     * null parent only reshows the dialog. If a directory cannot be listed, the old listing stays
     * and is shown again.
     */
    void onItemSelected(int which) {
        if (listing.names.length > 0 && listing.names[0].equals(".."))
            which--;
        File selection = null;
        if (which == -1) {
            selection = new File(listing.path).getParentFile();
        } else
            selection = listing.files[which];
        if (selection == null) {
            dialogBuilder.show();
        } else {
            if (selection.isDirectory()) {
                FileListing buffer = loadListing(selection.getAbsolutePath());
                if (buffer != null) {
                    listing = buffer;
                    dialogBuilder.setItems(listing.names, new FileDialogClickListener(this));
                }
                dialogBuilder.show();
            } else {
                // In directory mode, clicking a file does nothing but reshow the list.
                if (selectDirectory == false) {
                    listener.onFileChosen(selection.getAbsolutePath(), requestCode);
                } else {
                    dialogBuilder.show();
                }
            }
        }
    }

    private void reportSelected() {
        listener.onFileChosen(listing.path, requestCode);
    }

    /**
     * Must run before any click is handled, since it creates dialogBuilder and the first listing
     * that onItemSelected reads.
     */
    public void show(Context context) {
        dialogBuilder = new AlertDialog.Builder(context);
        if (selectDirectory) {
            dialogBuilder.setTitle("Select Directory");
            dialogBuilder.setPositiveButton("Select", new BrowserClickListener(this));
            dialogBuilder.setNegativeButton("Cancel", new CancelButtonListener(this));
        } else {
            dialogBuilder.setTitle("Select File");
        }
        dialogBuilder.setOnCancelListener(new CancelClickListener(this));
        // Falls back to the default path. If neither can be listed, it reports through
        // onChoiceCancelled without showing anything.
        listing = loadListing(startPath);
        if (listing == null)
            listing = loadListing(fallbackPath);
        if (listing == null) {
            Log.e("RedAlertWallpaper:FileDialog", "Unable to get any file listing, closing");
            listener.onChoiceCancelled(requestCode);
        } else {
            dialogBuilder.setItems(listing.names, new SelectClickListener(this));
            dialogBuilder.show();
        }
    }

    // accessors for the helper classes of this dialog
    static void confirmSelection(FileDialog me) { me.reportSelected(); }

    static void confirmCancel(FileDialog me) { me.reportCancelled(); }

    static void handleSelection(FileDialog me, int which) { me.onItemSelected(which); }

    static boolean isCancelable(FileDialog me) { return me.cancelable; }

    static boolean isSelectDirectory(FileDialog me) { return me.selectDirectory; }

    static String getDefaultName(FileDialog me) { return me.defaultName; }
}
