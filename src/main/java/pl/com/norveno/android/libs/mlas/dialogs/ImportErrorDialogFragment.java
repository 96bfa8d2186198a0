/*
 * Shows an alert with a fixed error title and icon, a message and a close button. On first
 * creation the message comes from the string resource id stored as an int argument under
 * IMPORT_DIALOG_MSG_KEY. After recreation it comes from the saved state, where the resolved text
 * is kept as a string under the same key.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

public class ImportErrorDialogFragment extends DialogFragment {

	public static final String IMPORT_DIALOG_MSG_KEY = "importDialogMsgKey";
	public static final String TAG = ImportErrorDialogFragment.class.getSimpleName();

	private String msg;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (null != savedInstanceState) {
			msg = savedInstanceState.getString(IMPORT_DIALOG_MSG_KEY);
		} else {
			msg = getString(getArguments().getInt(IMPORT_DIALOG_MSG_KEY));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// A null listener on the neutral button means the button only closes the dialog.
		return builder.setTitle(R.string.import_data_service_error_title)
				.setIcon(R.drawable.ic_action_warning).setMessage(msg)
				.setNeutralButton(R.string.close, null).create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(IMPORT_DIALOG_MSG_KEY, msg);
		super.onSaveInstanceState(outState);
	}

}
