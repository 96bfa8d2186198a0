/*
 * Indeterminate progress dialog with the update title and progress message, built anew on each
 * onCreateDialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Shown by UpdateActivity while the update file is being fetched and read.
 */
public class UpdateProgressDialog extends DialogFragment {

	public static final String TAG = UpdateProgressDialog.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		// No progress value is ever set, so it shows an endless spinner until dismissed.
		dialog.setIndeterminate(true);
		dialog.setTitle(R.string.app_update_title);
		dialog.setMessage(getString(R.string.update_progress_message));
		return dialog;
	}
}
