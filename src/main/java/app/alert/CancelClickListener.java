package app.alert;

import android.content.DialogInterface;

/**
 * Reports a cancelled dialog the same way as its Cancel button.
 */
class CancelClickListener implements DialogInterface.OnCancelListener
{
    final FileDialog dialog;

    CancelClickListener(FileDialog fd)
    {
        dialog = fd;
    }

    @Override
    public void onCancel(DialogInterface i)
    {
        FileDialog.confirmCancel(dialog);
    }
}
