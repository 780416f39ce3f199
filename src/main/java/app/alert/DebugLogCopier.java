/*
 * Copies the newest 500 lines of the device log to the clipboard and reports the outcome in a
 * toast. readLogcat returns null on any read failure, which copyLogToClipboard turns into the
 * failure toast.
 */
package app.alert;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

public class DebugLogCopier {

	private String readLogcat() {

		BufferedReader reader = null;

		try {
			// -d makes logcat dump its buffer and exit, so the read loop below reaches end of
			// stream; -v time adds timestamps to each line.
			final Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-dvtime",
					"*:*" });

			if (process == null) {
				return null;
			}

			reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			final StringBuilder log = new StringBuilder();
			final LinkedList<String> lines = new LinkedList<>();

			String line;
			while ((line = reader.readLine()) != null) {
				lines.addLast(line);
			}

			final int lastLinesCount = 500;
			// Only the tail is kept: 1200 lines read leaves the last 500 after dropping the first
			// 700.
			while (lines.size() > lastLinesCount) {
				lines.removeFirst();
			}

			while (!lines.isEmpty()) {
				// Each line gets a newline back, since readLine strips it.
				log.append(lines.removeFirst() + "\n");
			}
			return log.toString();
		} catch (final IOException e) {
			Log.e("RedAlert:CpyToClipboard", "Error while reading system logs");
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (final IOException e) {
					Log.e("RedAlert:CpyToClipboard", "Error while closing system logs");
				}
			}
		}

		// Reached only after an IOException.
		return null;
	}


	public void copyLogToClipboard(final Context context) {
		final String logcat = readLogcat();
		if (logcat != null) {
			final ClipboardManager clipboardManager = (ClipboardManager) context
					.getSystemService(Context.CLIPBOARD_SERVICE);
			final ClipData clipData = ClipData.newPlainText("RedAlert Debug Log", logcat);
			clipboardManager.setPrimaryClip(clipData);
			Toast.makeText(context, "Copied Debug Log to clipboard", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(context, "Failed to read Debug Log", Toast.LENGTH_LONG).show();
		}
	}
}
