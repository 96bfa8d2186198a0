/*
 * Starts measurement import, export and clear tasks for one activity and feedback, and keeps the
 * last started task so it can be retrieved and rebound after the activity is recreated. Zip
 * archives go to an unzip task; any other file goes straight to the import task.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;

import java.io.File;
import java.util.List;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasureMngTasksHelper {

	private final Activity activity;
	private final MeasureMngTaskFeedback measureMngFeedback;
	private MeasureMngCommonTask currentTask;

	public MeasureMngTasksHelper(Activity activity, MeasureMngTaskFeedback measureMngFeedback) {
		this.activity = activity;
		this.measureMngFeedback = measureMngFeedback;
	}

	private static final String ZIP_FILE_EXT = "zip";

	/**
	 * Compares the extension from FileHelper ignoring case, so data.zip and DATA.ZIP both count.
	 */
	public static boolean isZip(File file) {
		String ext = FileHelper.getExtensionOfFile(file);
		return ext.equalsIgnoreCase(ZIP_FILE_EXT);
	}

	public MeasureMngCommonTask getCurrentTask() {
		return currentTask;
	}

	/**
	 * Adopts a task kept from an earlier instance and points it at this helper's activity and
	 * feedback, so its later callbacks reach the live screen.
	 */
	public void setRecoveredTask(MeasureMngCommonTask task) {
		this.currentTask = task;
		task.updateContext(activity, measureMngFeedback);
	}

	public void syncMeasurement(File pickedFile, boolean removeAfterImport) {
		if (isZip(pickedFile)) {
			unzipFile(pickedFile);
		} else {
			startImport(pickedFile, removeAfterImport);
		}
	}

	private void unzipFile(File zipFile) {
		currentTask = new MeasureMngUnzipTask(activity, measureMngFeedback);
		((MeasureMngUnzipTask) currentTask).execute(zipFile);
	}

	private void startImport(File file, boolean removeAfterImport) {
		currentTask = new MeasureMngImportTask(activity, measureMngFeedback, removeAfterImport);
		((MeasureMngImportTask) currentTask).execute(file);
	}
	
	public void exportMeasurement(String[] layers, boolean copyMultimedia) {

		// Multimedia is read from the multimedia_dir folder under the app's base file path.
		currentTask = new MeasureMngExportTask(
				activity,
				measureMngFeedback,
				new File(AppProperties.getInstance().getBaseFilePath(), activity.getString(R.string.multimedia_dir)),
				copyMultimedia);
		((MeasureMngExportTask) currentTask).execute(layers);

	}
	
	public void clearMeasurement(List<String> layersToRemove) {
		currentTask = new MeasureMngRemoveTask(activity, measureMngFeedback);
		((MeasureMngRemoveTask) currentTask).execute(layersToRemove);
	}
	
}
