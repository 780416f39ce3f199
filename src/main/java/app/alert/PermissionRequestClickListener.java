/*
 * Requests the stored permissions for the stored activity and request code on any click, whatever
 * the dialog or button; the array is held, not copied.
 */
package app.alert;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * OnClickListener that requests a set of permissions in case
 * it is clicked.
 */
class PermissionRequestClickListener implements DialogInterface.OnClickListener{
	final String[] permissions;
	final Activity activity;
	final int requestCode;

	PermissionRequestClickListener(String[] permissions, Activity activity, int requestCode) {
		this.permissions = permissions;
		this.activity = activity;
		this.requestCode = requestCode;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
			PermissionHelper.requestPermissions(permissions, activity, requestCode);
	}
}
