package pl.com.norveno.android.amldata.dataexport;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Progress of a measurement export: an indeterminate spinner with a message that the export updates as it goes.
 * The message set before the dialog is shown is kept and shown when it opens.
 */
public class ExportProgressDialog extends DialogFragment {

	private String message = "";

	public ExportProgressDialog() {
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(message);
		return dialog;
	}

	public void setMessage(String message) {
		this.message = message;
		if (getDialog() instanceof ProgressDialog) {
			((ProgressDialog) getDialog()).setMessage(message);
		}
	}
}
