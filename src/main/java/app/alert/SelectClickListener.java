/*
 * Forwards a dialog click to FileDialog.handleSelection with the clicked value and the dialog it
 * was built with.
 */
package app.alert;

import android.content.DialogInterface;

class SelectClickListener implements DialogInterface.OnClickListener
{
    final FileDialog dialog;

    SelectClickListener(FileDialog fd)
    {
        dialog = fd;
    }

    @Override
    public void onClick(DialogInterface inter, int val)
    {
        FileDialog.handleSelection(dialog, val);
    }
}
