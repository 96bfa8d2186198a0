/*
 * Adds measurement import to the base data-import screen. importSurveys looks for a measurement
 * subdirectory and hands it to a background MeasureMngImportTask, which reports progress and
 * completion back through MeasureMngTaskFeedback. The chosen directory and the extracted-archive
 * flag survive recreation through the saved instance state, so onTaskFinish can still clear the
 * extracted data before closing the screen.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.os.Bundle;

import java.io.File;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mlas.activities.ImportDataActivity;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngImportTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;

public class ExtendedImportDataActivity extends ImportDataActivity implements MeasureMngTaskFeedback {

    private static final String DIRECTORY_NAME = "directory_name";
    private static final String IS_FILE_EXTRACTED = "is_file_extracted";
    private static final String MEASUREMENT_DIR_NAME = "pomiary";

    private File directoryName;
    private boolean isFileExtracted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The fields are restored before super.onCreate, so they hold their saved values by the
        // time the base setup runs.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(DIRECTORY_NAME)) {
                directoryName = new File(savedInstanceState.getString(DIRECTORY_NAME));
            }
            isFileExtracted = savedInstanceState.getBoolean(IS_FILE_EXTRACTED);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean importSurveys(File currentDir, boolean isFileExtracted) {

        this.isFileExtracted = isFileExtracted;
        MeasureMngImportTask currentTask = new MeasureMngImportTask(this, this, false);

        // Only the first subdirectory whose name contains the measurement folder name is imported.
        // It is remembered for clean-up, and true means an import was started; false means no such
        // directory was found.
        File[] files = currentDir.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory() && files[i].getName().contains(MEASUREMENT_DIR_NAME)) {
                directoryName = files[i];
                currentTask.execute(files[i]);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onTaskProgressChange(String message) {
        updateMeasureMngProgressDialog(message);
    }

    @Override
    public void onTaskFinish(MeasureMngTaskTag taskTag, boolean success, String result) {
        if (isFileExtracted) {
            clearZipExtractedData(directoryName);
        }

        finish();
    }

    private void updateMeasureMngProgressDialog(String message) {
        ProgressInfoDialogFragment.showOrUpdate(this, message);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (directoryName != null) {
            outState.putString(DIRECTORY_NAME, directoryName.getAbsolutePath());
        }

        outState.putBoolean(IS_FILE_EXTRACTED, isFileExtracted);

        super.onSaveInstanceState(outState);
    }
}
