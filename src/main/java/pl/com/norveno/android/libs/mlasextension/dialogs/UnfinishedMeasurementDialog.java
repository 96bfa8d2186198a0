/*
 * Asks the user whether to restore an unfinished measurement kept in a backup file under the
 * application's base file path, in a dialog that back presses and outside touches cannot dismiss.
 * Choosing restore broadcasts the start-measurement action with the backup's absolute path. The
 * other button loads the backup, removes its measured geometry when the database check passes, and
 * deletes the file. If the argument flag was set, it then broadcasts the same action without a
 * path. The flag is read once in onCreateDialog and held by the one listener that serves both
 * buttons.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolFileBackup;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

public class UnfinishedMeasurementDialog extends DialogFragment {

	public static final String TAG = UnfinishedMeasurementDialog.class
			.getSimpleName();

	public static final String DELETE_FILE_AND_START_TOOL = "deleteFileStartTool";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		ClickListener clickListener;
		// A missing argument bundle and a missing key both fall back to false, so declining then
		// only discards the backup.
		if (bundle != null && bundle.containsKey(DELETE_FILE_AND_START_TOOL)) {
			clickListener = new ClickListener(
					bundle.getBoolean(DELETE_FILE_AND_START_TOOL));
		} else {
			clickListener = new ClickListener(false);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.unfinished_measurement_title)
				.setMessage(R.string.unfinished_measurement_description)
				.setPositiveButton(R.string.restore, clickListener)
				.setNegativeButton(R.string.no, clickListener);
		Dialog dialog = builder.create();
		// Both cancel paths are switched off, so a button press in onClick is the only way to
		// close the dialog.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	private File getBackupFile() {
		Context ctx = MapComponent.getInstance().getAppContext();
		return new File(AppProperties.getInstance()
				.getBaseFilePath(), ctx.getString(R.string.measure_backup_file));
	}

	private class ClickListener implements DialogInterface.OnClickListener {
		public final boolean startTool;

		public ClickListener(boolean startTool) {
			super();
			this.startTool = startTool;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (DialogInterface.BUTTON_POSITIVE == which) {
				// The file name comes from a string resource joined to the base file path, the
				// same way the other branch builds it.
				File backup = getBackupFile();
				Intent startMeasureIntent = new Intent(
						"mapView:startLayerMeasurement");
				startMeasureIntent.putExtra("backupFilePath",
						backup.getAbsolutePath());
				MapComponent.getInstance().getLocalBroadcastManager()
						.sendBroadcast(startMeasureIntent);
			} else {
				File backupFile = new File(AppProperties.getInstance()
						.getBaseFilePath(), getActivity().getString(
						R.string.measure_backup_file));
				// With no backup file, nothing else happens here: startTool is not consulted and
				// no start broadcast is sent.
				if (backupFile.exists()) {
					SurveyToolFileBackup fileBackup = new SurveyToolFileBackup();
					SurveyToolFileBackup.BackupFileContent backupContent = fileBackup
							.loadFromFile(backupFile);
					// If loadFromFile returns null, the database step is skipped, but the file is
					// still deleted below.
					if (backupContent != null
							&& AMLDatabase.getInstance()
									.checkIfGeometryIsNull(
											backupContent.layer,
											backupContent.uuid)) {
						AMLDatabase.getInstance().removeMeasuredGeometry(
								backupContent.layer, backupContent.uuid);
					}
					if (backupFile.exists()) {
						backupFile.delete();
					}
					// Unlike the restore branch, this broadcast carries no backupFilePath extra.
					if (startTool) {
						Intent startMeasureIntent = new Intent(
								"mapView:startLayerMeasurement");
						MapComponent.getInstance().getLocalBroadcastManager()
								.sendBroadcast(startMeasureIntent);
					}
				}
			}
		}
	}
}
