/*
 * Checks and requests Android runtime permissions, optionally explaining them first in a dialog.
 * requestWithRationale collects a paragraph for each missing permission the system says needs
 * explanation; if any text results, the dialog's Continue button hands the same array and request
 * code to PermissionRequestClickListener, which comes back through requestPermissions, while
 * Cancel does nothing. With no text it requests at once. The outcome reaches the activity's
 * permission result callback under the given request code.
 */
package app.alert;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public abstract class PermissionHelper {
	/**
	 * Package-level entry used by the dialog's Continue listener.
	 */
	static void requestPermissions(String[] permissions, Activity activity, int requestCode) {
		doRequest(permissions, activity, requestCode);
	}

	/**
	 * Checks whether all given permissions have been granted.
	 */
	public static boolean hasPermissions(String permissions[], Context ctx) {
		// An empty array yields true.
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Unlisted permissions give an empty string, which adds no text but can still leave a
	 * blank-line separator in requestWithRationale.
	 */
	private static String getPermissionRationale(String permission) {
		if (permission.equals(Manifest.permission.READ_CALL_LOG)) {
			return "Reading your call history is used to find out if there are any new missed calls and set the alert level based on it. While this permission is in the \"Manage Calls\" group, no calls will be made or received.";
		}
		if (permission.equals(Manifest.permission.READ_CONTACTS)) {
			return "Reading your contacts is used to connect a missed call/message to an existing contact and allows the app to show it's name and picture as well as apply filters based on who called/sent the message.";
		}
		if (permission.equals(Manifest.permission.READ_SMS)) {
			return "Reading your SMS is used to find out if there are any new unread messages and set the alert level based on it. While this permission is in the same group as sending, no SMS will be sent.";
		}
		if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			return "Read external storage is used to allow you using pictures/sounds found on external storage.";
		}
		if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
			return "Recording audio is used to listen to voice commands after a double tap on the screen. No audio is kept or sent.";
		}
		if (permission.equals(Manifest.permission.BLUETOOTH_CONNECT) || permission.equals(Manifest.permission.BLUETOOTH)) {
			return "Connecting with Bluetooth is used to query the battery status of such devices";
		}
		if (permission.equals(Manifest.permission.SCHEDULE_EXACT_ALARM)) {
			return "Scheduling an alarm ist used for the Alarm Clock function.";
		}
		return "";
	}

	/**
	 * Build.VERSION_CODES.M is API level 23, the first level with runtime permission requests.
	 */
	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	private static void doRequest(String[] permissions, Activity ctx, int requestCode) {
		Log.d("RedAlertWallpaper:PermissionHelper", "Requesting permissions");
		// Every permission in the array is requested, including ones already granted.
		ActivityCompat.requestPermissions(ctx, permissions, requestCode);
	}

	public static void requestWithRationale(String[] permissions,
											Activity ctx,
											int requestCode) {
		String reason = "";
		for(String permission: permissions) {
			// Granted permissions are skipped, so they never add text.
			if (ContextCompat.checkSelfPermission(ctx.getBaseContext(), permission) != PackageManager.PERMISSION_GRANTED) {
				// Provide an additional rationale to the user.
				if (ActivityCompat.shouldShowRequestPermissionRationale(ctx, permission)) {
					if(reason.length() > 0) {
						reason = reason + "\n\n";
					}
					reason = reason + getPermissionRationale(permission);
				} else {
					Log.d("RedAlertWallpaper:PermissionHelper", "Should not explain request for " + permission);
				}
			}
		}
		// Example: READ_SMS and READ_CONTACTS both missing and flagged give two paragraphs joined
		// by a blank line under the heading.
		if(reason.length() > 0) {
			String message = "The following permission are necessary to enable this setting:\n\n" + reason;
			// The dialog can't be dismissed by back or an outside touch, so only Continue or
			// Cancel close it.
			new AlertDialog.Builder(ctx)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setTitle("Permissions Required")
					.setMessage(message)
					.setPositiveButton("Continue", new PermissionRequestClickListener(permissions, ctx, requestCode))
					.setNegativeButton("Cancel", new NoOpClickListener())
					.setCancelable(false)
					.show();
		} else {
			// Also reached when every permission is already granted, so a request is still made.
			PermissionHelper.doRequest(permissions, ctx, requestCode);
		}
	}
}
