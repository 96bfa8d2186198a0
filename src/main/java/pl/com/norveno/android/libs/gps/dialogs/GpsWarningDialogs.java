/*
 * Builds a warning dialog whose content depends on the type set before it is shown. Type 0 adds
 * the message and a button that opens the system location settings; any other type gets only the
 * title and Cancel. Every dismissal reaches the optional feedback.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import pl.com.norveno.android.libs.gps.R;

/**
 * Warnings about the device's own GPS. Type 0: the location provider is off; the button opens its settings.
 */
public class GpsWarningDialogs extends DialogFragment {

	private GpsComponentConfigDialogFeedback feedback;
	/**
	 * An int field defaults to 0, so without setDialogType the location warning is shown.
	 */
	private int dialogType;

	public void setDialogFeedback(GpsComponentConfigDialogFeedback feedback) {
		this.feedback = feedback;
	}

	public void setDialogType(int dialogType) {
		this.dialogType = dialogType;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_warning);
		if (dialogType == 0) {
			builder.setMessage(R.string.gps_provider_disabled).setPositiveButton(R.string.gps_open_location_settings,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Fragment.startActivity launches the settings screen through the
							// hosting activity, and the dialog closes as the button is pressed.
							startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					});
		}
		return builder.setNegativeButton(R.string.cancel, null).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (feedback != null) {
			feedback.onDismissConfigDialog();
		}
	}
}
