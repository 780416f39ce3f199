package app.alert;

import android.content.DialogInterface;

/**
 * OnClickListener that does nothing.
 */
class NoOpClickListener implements DialogInterface.OnClickListener {
	/**
	 * Used as a Cancel action that only closes the dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// no-op
	}
}
