/*
 * Deletes one project directory on a background thread and reports the outcome through
 * ProjectTaskFeedback. A progress message comes first, and a ProjectTaskResult tagged REMOVE_TASK
 * comes last.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.util.UUID;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class ProjectRemoverTask extends
		AsyncTask<File, Integer, ProjectTaskResult>
		implements ProjectCommonTask {

	private static final ProjectTaskTag TAG = ProjectTaskTag.REMOVE_TASK;

	private Activity activity;

	private ProjectTaskFeedback feedback;

	private boolean silent;

	/**
	 * updateContext casts the activity, so one that does not implement ProjectTaskFeedback fails
	 * here with ClassCastException.
	 */
	public ProjectRemoverTask(Activity activity, boolean silent) {
		updateContext(activity);
		this.silent = silent;
	}

	@Override
	public void updateContext(Activity activity) {
		this.activity = activity;
		this.feedback = (ProjectTaskFeedback) activity;
	}

	@Override
	protected void onPreExecute() {
		if (feedback != null) {
			feedback.updateProgress(activity
					.getString(R.string.project_remove_in_progress));
		}
		super.onPreExecute();
	}

	@Override
	protected ProjectTaskResult doInBackground(File... params) {
		// Rename the project directory to a unique name first,
		// then remove the renamed directory
		File uniqueName = new File(params[0].getParentFile(), UUID
				.randomUUID().toString());
		// When the rename succeeds, the project's name is freed at once, so a partly deleted tree
		// never remains under it.
		params[0].renameTo(uniqueName);
		boolean result = FileHelper.deleteDirectoryWithContent(uniqueName);
		// With silent set, a success carries no message; a failure always carries the failure
		// text.
		return result ? new ProjectTaskResult(result,
				silent ? null : activity
						.getString(R.string.project_remove_success)) : new ProjectTaskResult(result, activity.getString(R.string.project_remove_failed));
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (feedback != null) {
			feedback.updateProgress(String.valueOf(values[0]));
		}
	}

	@Override
	protected void onPostExecute(ProjectTaskResult result) {
		// Runs on the UI thread. The feedback is whatever activity was last set through
		// updateContext.
		if (feedback != null) {
			feedback.taskFinished(TAG, result);
		}
	}

}
