package app.alert;

import android.content.DialogInterface;

/**
 * Treats cancelling the dialog like OK, so a cancelled dialog still confirms the default.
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
        FileDialog.confirmDefault(dialog);
    }
}
