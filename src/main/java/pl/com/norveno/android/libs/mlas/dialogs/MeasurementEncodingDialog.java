/*
 * Dialog fragment that shows the current measurement encoding on a button; tapping the button
 * opens a separate encoding picker.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasurementEncodingDialog extends DialogFragment {

    public static final String TAG = MeasurementEncodingDialog.class.getSimpleName();

    public static final String ENCODING_KEY = "encodingKey";

    private DropDownInstantAutoComplete encodingButton;


	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// Requires arguments holding ENCODING_KEY, because getArguments() is dereferenced without
		// a check; the value becomes the button's initial text.
		final String encoding = getArguments().getString(ENCODING_KEY);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.button_charset_picker, null);
		encodingButton = ((DropDownInstantAutoComplete) v.findViewById(R.id.epsg_select));
		encodingButton.setText(encoding);
		builder.setView(v).setNeutralButton(R.string.close, null).setTitle(R.string.dialog_pick_encoding);
		final AlertDialog alert = builder.create();
		// The picker is added as its own fragment; this dialog stays open beneath it.
		v.findViewById(R.id.epsg_select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EncodingPickerDialog encodingPickerDialog = new EncodingPickerDialog();
				getFragmentManager().beginTransaction().add(encodingPickerDialog, EncodingPickerDialog.class.getSimpleName())
						.commit();

			}
		});
		return alert;
	}

    /**
     * Persists the charset and updates the button, so it must be called after onCreateDialog has
     * assigned encodingButton.
     */
    public void onEncodingPicked(String encoding) {
        AppProperties.getInstance().setMeasurementCharset(encoding);
        encodingButton.setText(encoding);
    }

}
