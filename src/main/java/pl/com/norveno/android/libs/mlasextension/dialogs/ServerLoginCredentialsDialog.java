/*
 * Edits the stored measurement-server login and password. onCreateDialog binds the two fields and
 * fills them from AppProperties. Save runs validateFields and either stores the values or shows a
 * warning that still lets the user store them. saveValues compares the new values with the stored
 * ones and marks the current project as needing sync only when one of them changed.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ServerLoginCredentialsDialog extends DialogFragment {

	public static final String TAG = ServerLoginCredentialsDialog.class.getSimpleName();

	private EditText loginEdit;
	private EditText passEdit;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.server_login_credentials_title);

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_server_login_credentials, null);

		loginEdit = (EditText) view.findViewById(R.id.server_login_credentials_login_field);
		passEdit = (EditText) view.findViewById(R.id.server_login_credentials_password_field);

		loadValues();

		builder.setView(view);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Both fields must be non-empty to save directly; otherwise showWarningDialog lets
				// the user confirm saving anyway.
				if(validateFields())
					saveValues();
				else
					showWarningDialog();
			}
		});

		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	private void loadValues() {
		loginEdit.setText(AppProperties.getInstance().getMeasurementServerLoginCredentials());
		passEdit.setText(AppProperties.getInstance().getMeasurementServerPassCredentials());
	}

	private boolean validateFields() {
		return !StringUtils.isNullOrEmpty(loginEdit.getText().toString())
				&& !StringUtils.isNullOrEmpty(passEdit.getText().toString());
	}

	private void saveValues() {
		// The old values are read before they are overwritten, because they are needed afterwards
		// to detect a change.
		String oldLogin = AppProperties.getInstance().getMeasurementServerLoginCredentials();
		String oldPass = AppProperties.getInstance().getMeasurementServerPassCredentials();

		AppProperties.getInstance().setMeasurementServerLoginCredentials(loginEdit.getText().toString());
		AppProperties.getInstance().setMeasurementServerPassCredentials(passEdit.getText().toString());

		// Sync is flagged only when an activity is still attached and the login or password
		// differs; saving unchanged values leaves the project as it was.
		if (getActivity() != null && (!oldPass.equals(passEdit.getText().toString())
				|| !oldLogin.equals(loginEdit.getText().toString())))
			MapProjectManager.setProjectNeedsSync(getActivity().getApplicationContext(),
					AppProperties.getInstance().getCurrentProjectName());
	}

	private void showWarningDialog() {
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.common_warning)
				.setIcon(R.drawable.ic_action_warning)
				.setMessage(R.string.server_login_credentials_empty_warning)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Saving from the warning skips validation, so empty credentials can be
						// stored this way.
						saveValues();
					}
				})
				.setNeutralButton(R.string.cancel, null)
				.show();
	}
}
