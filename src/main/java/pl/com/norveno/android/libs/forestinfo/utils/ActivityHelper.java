package pl.com.norveno.android.libs.forestinfo.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Small helpers for the forest information screens.
 */
public class ActivityHelper {

	/**
	 * Shows a message with a title and one button that closes it.
	 */
	public static AlertDialog showAlert(Context context, String title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
		dialog.show();
		return dialog;
	}
}
