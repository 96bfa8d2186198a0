/*
 * Shows, in a TextView, how many survey layers a project directory's meta database holds, counting
 * them off the UI thread. calculateProjectSize puts a spinning LoadingDrawable on the view as its
 * left compound drawable. That drawable weakly references the ProjectSizeLoaderTask, so the view
 * itself records which task owns it. Before a start, cancelPotentialLoading reads that task back:
 * it cancels the task if it targets another directory, or skips the start if it targets the same
 * one. When finished, the task writes its result only if the view still points at it, then clears
 * the spinner and stores the count on the project item.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.CopyMeasurementActivity;

public class NumberOfSurveyAsyncLoader {

	private Context contex;
	/**
	 * 12dp turned into pixels for the current screen density; at density 2.0 this is 24 px, and
	 * the cast drops any fraction.
	 */
	private final int loadingSize;

	public NumberOfSurveyAsyncLoader(Context context) {
		contex = context;
		loadingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				contex.getResources().getDisplayMetrics());
	}

	/**
	 * Starts asynchronous calculating size of project.
	 * 
	 * @param projectItem
	 * @param imageView
	 */
	public void calculateProjectSize(CopyMeasurementActivity.ProjectItem projectItem, TextView imageView) {
		// False means a task for this same directory is already running on this view, so nothing
		// is restarted.
		if (cancelPotentialLoading(projectItem.projectDir, imageView)) {
			final ProjectSizeLoaderTask task = new ProjectSizeLoaderTask(projectItem, imageView);
			final LoadingDrawable loadingDrawable = new LoadingDrawable(contex.getResources(), task);

			// setCompoundDrawables draws each drawable at its current bounds, so without this the
			// spinner would have an empty size.
			loadingDrawable.setBounds(0, 0, loadingSize, loadingSize);
			// Layer 0 is the rotation_drawable given to the LoadingDrawable constructor; the cast
			// relies on that resource being Animatable.
			Animatable animatable = (Animatable) loadingDrawable.getDrawable(0);
			imageView.setCompoundDrawables(loadingDrawable, null, null, null);
			animatable.start();
			imageView.setText(R.string.project_size_calculating_description);
			// This directory arrives as params[0] in doInBackground.
			task.execute(projectItem.projectDir);
		}
	}

	private boolean cancelPotentialLoading(File path, TextView imageView) {
		final ProjectSizeLoaderTask projectSizeLoaderTask = getProjectSizeLoaderTask(imageView);

		if (projectSizeLoaderTask != null) {
			final File filePath = projectSizeLoaderTask.filePath;
			// filePath is set only once doInBackground runs, so a task that has not started yet
			// has null and is cancelled.
			if (filePath == null || !filePath.getAbsolutePath().equals(path.getAbsolutePath())) {
				projectSizeLoaderTask.cancel(true);
			} else {
				// The same work is already in progress.
				return false;
			}
		}
		// No task associated with the imageView, or an existing task was
		// cancelled
		return true;
	}

	private ProjectSizeLoaderTask getProjectSizeLoaderTask(TextView imageView) {
		if (imageView != null) {
			// Index 0 is the left compound drawable, the slot calculateProjectSize uses.
			final Drawable compoundDrawable = imageView.getCompoundDrawables()[0];
			if (compoundDrawable instanceof LoadingDrawable) {
				final LoadingDrawable loadingDrawable = (LoadingDrawable) compoundDrawable;
				return loadingDrawable.getProjectSizeLoaderTask();
			}
		}
		return null;
	}

	static class LoadingDrawable extends LayerDrawable {
		/**
		 * Weak, so the drawable held by the view does not keep a task alive; once collected, get()
		 * yields null and the view counts as having no task.
		 */
		private final WeakReference<ProjectSizeLoaderTask> projectSizeLoaderTaskReference;

		public LoadingDrawable(Resources res, ProjectSizeLoaderTask projectSizeLoaderTask) {
			super(new Drawable[] { res.getDrawable(R.drawable.rotation_drawable) });
			projectSizeLoaderTaskReference = new WeakReference<ProjectSizeLoaderTask>(projectSizeLoaderTask);
		}

		public ProjectSizeLoaderTask getProjectSizeLoaderTask() {
			return projectSizeLoaderTaskReference.get();
		}
	}

	@SuppressWarnings("deprecation")
	class ProjectSizeLoaderTask extends AsyncTask<File, Void, Integer> {
		private final WeakReference<TextView> weakTextView;
		private final WeakReference<CopyMeasurementActivity.ProjectItem> weakProjectItem;
		private File filePath;

		public ProjectSizeLoaderTask(CopyMeasurementActivity.ProjectItem projectItem, TextView imageView) {
			weakTextView = new WeakReference<TextView>(imageView);
			weakProjectItem = new WeakReference<CopyMeasurementActivity.ProjectItem>(projectItem);
		}

		// Count survey layers in background.
		@Override
		protected Integer doInBackground(File... params) {
			// Recorded so cancelPotentialLoading can compare this task's directory with a new
			// request.
			filePath = params[0];
			// use meta_db as project to copy measurement
			DatabaseOpenHelper srcMetaDbHelper = new DatabaseOpenHelper(new File(filePath,
					"meta_db.sqlite").getAbsolutePath(), // path
					17); // db version
			srcMetaDbHelper.getConnectionSource();
			// get all layer_data definitions
			try {
				// Counts MapLayer rows whose map_id is NULL; the full list is loaded and only its
				// size is used.
				return srcMetaDbHelper.getDao(MapLayer.class).queryBuilder().where().isNull("map_id").query()
						.size();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				srcMetaDbHelper.close();
			}
			// Reached only when the query throws; onPostExecute treats any value of 0 or below as
			// no survey layers.
			return Integer.valueOf(-1);
		}

		@Override
		protected void onPostExecute(Integer projectSizeString) {
			if (isCancelled()) {
				projectSizeString = null;
			}

			if (weakTextView != null && weakProjectItem != null) {
				final TextView imageView = weakTextView.get();
				final CopyMeasurementActivity.ProjectItem projectItem = weakProjectItem.get();
				// A newer task on the same view replaces the LoadingDrawable, so an older task
				// finishing here finds a different task and leaves the view alone.
				final ProjectSizeLoaderTask projectSizeLoaderTask = getProjectSizeLoaderTask(imageView);
				// Update the view only if this task is still associated with it
				if (this == projectSizeLoaderTask && projectItem != null) {
					if (projectSizeString.intValue() > 0) {
						// getString fills the count into the resource's format placeholder.
						imageView.setText(String.format(Locale.ENGLISH,
								contex.getString(R.string.project_measure_copy_number_of_survey_layers,
								projectSizeString)));
					} else {
						imageView.setText(R.string.project_measure_copy_no_survey_layers);
					}
					// Removing the spinner also detaches this task from the view, so a later call
					// finds no running task.
					imageView.setCompoundDrawables(null, null, null, null);

					// Stores the result as returned, including -1 after a failed query.
					projectItem.setNumberOfLayers(projectSizeString);
				}
			}
		}
	}

}
