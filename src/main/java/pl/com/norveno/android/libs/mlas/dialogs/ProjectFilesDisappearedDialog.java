package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Tells the user that the project files were not found at the saved data location, so the app
 * went back to the default location and created a new project there.
 */
public class ProjectFilesDisappearedDialog extends DialogFragment {

	public static final String TAG = ProjectFilesDisappearedDialog.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_action_warning)
				.setTitle(R.string.dialog_title_warning).setMessage(R.string.project_files_disappeared_message)
				.setNeutralButton(R.string.close, null).create();
	}
}
