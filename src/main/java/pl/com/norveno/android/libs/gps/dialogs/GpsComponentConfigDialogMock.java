/*
 * Shows a one-line text field filled with the stored mockNmeaLogPath. OK saves the trimmed text
 * back to GpsProperties, and any other way out leaves the old value. Every dismissal tells the
 * optional feedback.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;

/**
 * Picks the NMEA log file that the mock reader replays ("mockNmeaLogPath").
 */
public class GpsComponentConfigDialogMock extends DialogFragment {

	private GpsComponentConfigDialogFeedback feedback;

	public void setGpsComponentConfigDialogFeedback(GpsComponentConfigDialogFeedback feedback) {
		this.feedback = feedback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText path = new EditText(getActivity());
		// A view id lets Android save and restore the typed text with the dialog's view state.
		path.setId(R.id.gps_mock_nmea_path);
		path.setSingleLine();
		path.setText(GpsProperties.getInstance().getPreference("mockNmeaLogPath"));
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.gps_mock_pick_nmea_file).setView(path)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimming turns " a.nmea " into "a.nmea", and blank input is passed on as
						// an empty string.
						GpsProperties.getInstance().putPreference("mockNmeaLogPath", path.getText().toString().trim());
					}
				}).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (feedback != null) {
			feedback.onDismissConfigDialog();
		}
	}
}
