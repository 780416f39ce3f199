/*
 * Forwards a click on a dialog row to FileDialog.onItemSelected with the raw index, leaving the
 * ".." offset to that method.
 */
package app.alert;

import android.content.DialogInterface;

class FileDialogClickListener implements DialogInterface.OnClickListener {

    final FileDialog dialog;

    FileDialogClickListener(FileDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.onItemSelected(which);
    }
}
