/*
 * Clears measurement layers in the background: for each given table name it removes that layer's
 * multimedia through MultimediaRemover, then deletes the items of all listed tables from
 * AMLDatabase in one call. Progress strings are published from the worker thread and forwarded to
 * the feedback on the UI thread, and onPostExecute reports the result, releases the meta database
 * helper and unlocks the screen orientation locked in onPreExecute.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;
import android.os.AsyncTask;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasureMngRemoveTask extends AsyncTask<List<String>, String, MeasureMngTaskResult> implements MeasureMngCommonTask {
	private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.CLEAR_LAYER_TASK;
	private Activity activity;
	private MetaDatabaseHelper helper;
	private MeasureMngTaskFeedback measureMngFeedback;
	private File multimediaDir;


	public MeasureMngRemoveTask(Activity activity, MeasureMngTaskFeedback measureMngTaskFeedback) {
		updateContext(activity, measureMngTaskFeedback);
	}

	@Override
	public void updateContext(Activity activity, MeasureMngTaskFeedback measureMngFeedback) {
		this.activity = activity;
		this.helper = null;
		this.measureMngFeedback = measureMngFeedback;
	}

	@Override
	protected void onPreExecute() {
		multimediaDir = new File(AppProperties.getInstance().getBaseFilePath(), activity.getString(R.string.multimedia_dir));
		ScreenOrientationHelper.lockScreenOrientation(activity);
		super.onPreExecute();
	}

	@Override
	protected MeasureMngTaskResult doInBackground(List<String>... params) {
		List<String> layersToClear = params[0];

		publishProgress(activity.getString(R.string.data_dialog_remove_in_progress));

		// The percentage is computed before each layer, so for four layers the messages show 0,
		// 25, 50 and 75, never 100.
		for (int i = 0; i < layersToClear.size(); i++ ) {
			try {
				publishProgress(String.format(
						Locale.ENGLISH,
						activity.getString(R.string.data_dialog_remove_multimedia_in_progress),
						(i * 100 / layersToClear.size())));
				MultimediaRemover.removeAllMultimedia(AMLDatabase.getInstance(), getMetaHelper(), layersToClear.get(i));
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		AMLDatabase.getInstance().removeTableItems(layersToClear);
		// Success is reported whether or not multimedia removal failed for some layers.
		return new MeasureMngTaskResult(true, activity.getString(R.string.data_dialog_remove_success));
	}

	@Override
	protected void onPostExecute(MeasureMngTaskResult taskResult) {
		measureMngFeedback.onTaskFinish(TAG, taskResult.success, taskResult.resultMsg);
		clearHelper();
		ScreenOrientationHelper.unlockScreenOrientation(activity);
		super.onPostExecute(taskResult);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		measureMngFeedback.onTaskProgressChange(values[0]);
		super.onProgressUpdate(values);
	}

	/**
	 * Releases only an obtained helper, keeping each getHelper matched by one releaseHelper, and
	 * nulls it so a later call fetches a new one.
	 */
	private void clearHelper(){
		if(helper!=null){
			OpenHelperManager.releaseHelper();
			helper = null;
		}
	}
	private MetaDatabaseHelper getMetaHelper() {
		if (helper == null) {
			helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
		}
		return helper;
	}
}
