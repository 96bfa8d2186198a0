/*
 * Shows a project's total size in a TextView, computing it on a background task while a spinning
 * icon sits in the view's left compound drawable. The LoadingDrawable holding that icon also
 * weakly references its task, so the view records which task owns it. A request for another
 * directory cancels the old task, and a finishing task writes its result only if it still owns the
 * view. The result is also cached on the ProjectItem.
 */
package pl.com.norveno.android.libs.mapdata.projects;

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
import java.util.LinkedHashMap;

import pl.com.norveno.android.libs.R;

public class ProjectSizeAsyncLoader {

	private final int loadingSize;
	private Resources resources;

	public ProjectSizeAsyncLoader(Context context) {
		this.resources = context.getResources();
		// The icon is 12 dp on each side, converted to pixels for the current display density.
		loadingSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				12, resources.getDisplayMetrics());
	}

	public void calculateProjectSize(ProjectItem projectItem, TextView imageView) {
		// A new request for the same directory while that task is still attached is ignored, so
		// binding the view again does not restart the work.
		if (cancelPotentialLoading(projectItem.projectDir, imageView)) {
			final ProjectSizeLoaderTask task = new ProjectSizeLoaderTask(
					projectItem, imageView);
			final LoadingDrawable loadingDrawable = new LoadingDrawable(
					resources, task);
			loadingDrawable.setBounds(0, 0, loadingSize, loadingSize);
			// The single layer is the rotation drawable, which must be Animatable for this cast.
			Animatable animatable = (Animatable) loadingDrawable.getDrawable(0);
			// Set loading icon
			imageView.setCompoundDrawables(loadingDrawable, null, null, null);
			// Start animation
			animatable.start();
			imageView.setText(R.string.project_size_calculating_description);
			// Calculate project size
			task.execute(projectItem.projectDir);
		}
	}

	private boolean cancelPotentialLoading(File path, TextView imageView) {
		boolean shouldLoad = true;
		ProjectSizeLoaderTask projectSizeLoaderTask = getProjectSizeLoaderTask(imageView);

		if (projectSizeLoaderTask != null) {
			// filePath is set only once doInBackground runs, so a task that is still queued has
			// null here and is cancelled even for the same directory.
			File imagePath = projectSizeLoaderTask.filePath;
			if (imagePath == null
					|| !imagePath.getAbsolutePath().equals(path.getAbsolutePath())) {
				projectSizeLoaderTask.cancel(true);
			} else {
				shouldLoad = false;
			}
		}
		return shouldLoad;
	}

	private ProjectSizeLoaderTask getProjectSizeLoaderTask(TextView imageView) {
		if (imageView != null) {
			// Index 0 is the left compound drawable, where calculateProjectSize puts the loading
			// icon.
			Drawable drawable = imageView.getCompoundDrawables()[0];
			if (drawable instanceof LoadingDrawable) {
				LoadingDrawable loadingDrawable = (LoadingDrawable) drawable;
				return loadingDrawable.getProjectSizeLoaderTask();
			}
		}
		return null;
	}

	class ProjectSizeLoaderTask extends AsyncTask<File, Void, String> {

		private File filePath;
		/**
		 * Weak references let the view and the item be collected while the task runs; both are
		 * checked again after the work.
		 */
		private final WeakReference<TextView> weakTextView;
		private final WeakReference<ProjectItem> weakProjectItem;

		public ProjectSizeLoaderTask(ProjectItem projectItem,
				TextView imageView) {
			this.weakTextView = new WeakReference<TextView>(imageView);
			this.weakProjectItem = new WeakReference<ProjectItem>(projectItem);
		}

		@Override
		protected String doInBackground(File... params) {
			filePath = params[0];
			LinkedHashMap<File, String> files = ProjectHelper
					.prepareListOfProjectFilesToZip(resources, filePath);
			long filesSize = 0;
			// The size is the sum of the lengths of the files an export would include. A required
			// file missing on disk adds 0, since File.length returns 0 for a nonexistent file.
			for (File f : files.keySet()) {
				filesSize += f.length();
			}
			return StorageHelper.bytesToHumanReadable(filesSize);
		}

		@Override
		protected void onPostExecute(String projectSizeString) {
			if (isCancelled()) {
				projectSizeString = null;
			}

			if (weakTextView != null && weakProjectItem != null) {
				final TextView imageView = weakTextView.get();
				final ProjectItem projectItem = weakProjectItem.get();
				final ProjectSizeLoaderTask projectSizeLoaderTask = getProjectSizeLoaderTask(imageView);
				// The view may meanwhile have been given another task, for example when it is
				// bound to another project. Only the task that its loading icon still points to
				// updates it.
				if (this == projectSizeLoaderTask && projectItem != null) {
					// Set text
					imageView.setText(projectSizeString);
					// Remove loading icon
					imageView.setCompoundDrawables(null, null, null, null);
					// Update information about project (cache size information)
					projectItem.setProjectSize(projectSizeString);
				}
			}

		}
	}

	// Class responsible for holding task and handling loading icon
	// while project size is being calculated
	static class LoadingDrawable extends LayerDrawable {

		/**
		 * Weak, so the drawable, which stays on the view, does not keep its task alive.
		 */
		private final WeakReference<ProjectSizeLoaderTask> projectSizeLoaderTaskReference;

		public LoadingDrawable(Resources res,
				ProjectSizeLoaderTask projectSizeLoaderTask) {
			super(new Drawable[] { res.getDrawable(R.drawable.rotation_drawable) });
			projectSizeLoaderTaskReference = new WeakReference<ProjectSizeAsyncLoader.ProjectSizeLoaderTask>(
					projectSizeLoaderTask);
		}

		public ProjectSizeLoaderTask getProjectSizeLoaderTask() {
			return projectSizeLoaderTaskReference.get();
		}
	}
}
