package app.alert;

import android.content.DialogInterface;

/**
 * OnClickListener that confirms the selection of the browser.
 */
class BrowserClickListener implements DialogInterface.OnClickListener {
	final FileDialog browser;

	BrowserClickListener(FileDialog browser) {
		this.browser = browser;
	}

	/**
	 * Confirms the current selection of the file dialog.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		FileDialog.confirmSelection(browser);
	}
}
