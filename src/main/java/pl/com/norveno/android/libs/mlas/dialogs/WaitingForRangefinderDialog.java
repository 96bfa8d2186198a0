package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Shown while the app waits for the rangefinder to connect or to send a measurement.
 */
public class WaitingForRangefinderDialog extends DialogFragment {

	public static final String TAG = WaitingForRangefinderDialog.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(R.string.rangefinder_waiting_message));
		return dialog;
	}
}
