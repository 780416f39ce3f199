package app.alert;

import android.content.DialogInterface;

/**
 * Confirms the dialog's default choice when OK is pressed; the button index is ignored.
 */
class OkClickListener implements DialogInterface.OnClickListener
{
    final FileDialog dialog;

    OkClickListener(FileDialog fd)
    {
        dialog = fd;
    }

    @Override
    public void onClick(DialogInterface inter, int val)
    {
        FileDialog.confirmDefault(dialog);
    }
}
