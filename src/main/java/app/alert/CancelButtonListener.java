package app.alert;

import android.content.DialogInterface;

/**
 * Reports the dialog as cancelled when its Cancel button is pressed; the button index is ignored.
 */
class CancelButtonListener implements DialogInterface.OnClickListener
{
    final FileDialog dialog;

    CancelButtonListener(FileDialog fd)
    {
        dialog = fd;
    }

    @Override
    public void onClick(DialogInterface inter, int val)
    {
        FileDialog.confirmCancel(dialog);
    }
}
