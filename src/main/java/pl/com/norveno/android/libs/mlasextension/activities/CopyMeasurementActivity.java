/*
 * Lists the other projects on disk that are valid, use the same EPSG code as the current project
 * and are not the current project, so the user can pick one to hand to ProjectMeasureCopyTask. A
 * background AsyncTask scans the project folders and fills ProjectsAdapter, while
 * NumberOfSurveyAsyncLoader fills in each row's survey layer count once the row is shown. A click
 * on a project with a positive count starts the copy task, which reports through
 * onTaskProgressChange and onTaskFinish. The copy task is kept across configuration changes by
 * onRetainNonConfigurationInstance, and the scanned list is kept in the saved instance state.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.epsg.EPSGProjectHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.projects.ProjectHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.NumberOfSurveyAsyncLoader;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.ProjectMeasureCopyTask;
import pl.com.norveno.android.libs.properties.AppProperties;

public class CopyMeasurementActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> implements
							AdapterView.OnItemClickListener, MeasureMngTaskFeedback {

	/**
	 * Bundle key under which the scanned project list is saved, so a recreated activity can skip
	 * the folder scan.
	 */
	private static final String PROJECTS_LIST_KEY = "projectsListKey";
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static final int MEASURE_LAYER_COPY_REQUEST = 8765;

	/**
	 * Fills a row's layer text view with that project's survey layer count once the row is bound.
	 */
	private NumberOfSurveyAsyncLoader asyncLoader;

	private ProjectsAdapter projectsAdapter;
	/**
	 * Whether this scan was cancelled decides two things: the list is saved only if the scan was
	 * not cancelled, and onResume starts a new scan if it was.
	 */
	private AsyncTask<Integer, Void, List<ProjectItem>> loaderTask = null;

	private SimpleDateFormat dateFormat;

	/**
	 * Returned from onRetainNonConfigurationInstance and picked up again in onCreate, so a copy
	 * that is running survives rotation.
	 */
	private ProjectMeasureCopyTask copyTask = null;
	/**
	 * Null means no dialog is attached yet; onTaskProgressChange uses this to decide whether to
	 * show the dialog.
	 */
	private ProgressInfoDialogFragment progressInfoDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.dialog_project_title);
		setContentView(R.layout.activity_project_management);

		findViewById(R.id.close).setOnClickListener(onCloseClickListener);
		((Button)findViewById(R.id.close)).setText(R.string.cancel);

		// The date pattern for each row follows the device's 12 or 24 hour setting, and both
		// patterns come from string resources.
		if (DateFormat.is24HourFormat(this)) {
			dateFormat = new SimpleDateFormat(getString(R.string.datetime_24h_format));
		} else {
			dateFormat = new SimpleDateFormat(getString(R.string.datetime_12h_format));
		}

		projectsAdapter = new ProjectsAdapter();
		((ListView)findViewById(R.id.projects_list)).setAdapter(projectsAdapter);
		((ListView)findViewById(R.id.projects_list)).setOnItemClickListener(this);

		// A saved list is shown at once without a rescan. Its items keep the layer counts they
		// held, so getView counts again only the rows still at -1.
		if (savedInstanceState == null || !savedInstanceState.containsKey(PROJECTS_LIST_KEY)) {
			loadProjectsList(null);
		} else {
			ArrayList<ProjectItem> projectsList = savedInstanceState.getParcelableArrayList(PROJECTS_LIST_KEY);
			projectsAdapter.updateItems(projectsList);
		}

		asyncLoader = new NumberOfSurveyAsyncLoader(this);

		// Points the retained copy task at this new activity instance, so its progress and finish
		// callbacks reach live views.
		Object object = getLastNonConfigurationInstance();
		if (object != null) {
			copyTask = (ProjectMeasureCopyTask)object;
			copyTask.updateContext(this, this);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return copyTask;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// When onPause cancelled the scan, the list may be partial, so it is not saved and
		// onResume rescans instead.
		if (loaderTask == null || !loaderTask.isCancelled()) {
			outState.putParcelableArrayList(PROJECTS_LIST_KEY, projectsAdapter.getListOfProjects());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts the scan that onPause cancelled.
		if (loaderTask != null && loaderTask.isCancelled()) {
			loadProjectsList(null);
		}
	}

	@Override
	protected void onPause() {
		// Stops a scan that is still running. doInBackground checks isCancelled before each
		// folder, so it stops at the next project.
		if (loaderTask != null && !loaderTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			loaderTask.cancel(true);
		}
		super.onPause();
	}

	private View.OnClickListener onCloseClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * The current project's CRS code is passed to execute and arrives in doInBackground as
	 * params[0].
	 */
	private void loadProjectsList(String newProjectName) {
		loaderTask = new AsyncTask<Integer, Void, List<ProjectItem>>() {

			@Override
			protected List<ProjectItem> doInBackground(Integer...params) {
				List<ProjectItem> projects = new ArrayList<ProjectItem>();
				for (File project : ProjectHelper.getAllProjects()) {
					if (isCancelled()) {
						break;
					}
					// Keeps a folder only if it is a valid project, its EPSG code equals the
					// current one, and its name differs from the current project's name, ignoring
					// case. Each item starts at -1 layers, which means not counted yet.
					if (ProjectHelper.isProjectValid(project) &&
							compareEpsg(project, params[0]) && //check epsg with current project
							!AppProperties.getInstance().getCurrentProjectName().equalsIgnoreCase(project.getName())) { // and if dir is not current project
						projects.add(new ProjectItem(project.getName(), project, -1, project.lastModified()));
					}
				}
				return projects;
			}
			
			// Reads the EPSG code from a file named "prj" inside the project folder.
			private boolean compareEpsg(File project, int epsg){
				File prjFile = new File(project, "prj");
				return epsg == EPSGProjectHelper.readProjectEpsg(prjFile);
			}

			@Override
			protected void onPostExecute(List<ProjectItem> result) {
				// An empty result hides the list and shows the empty frame in its place.
				if (result == null || result.size() == 0) {
					findViewById(R.id.projects_empty_frame).setVisibility(View.VISIBLE);
					findViewById(R.id.projects_list).setVisibility(View.GONE);
				} else {
					projectsAdapter.updateItems(result);
				}
				super.onPostExecute(result);
			}
		}.execute(AppProperties.getInstance().getCrsForProject(AppProperties.getInstance().getCurrentProjectName()));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProjectItem pickedProject = projectsAdapter.getProjectItem(position);
		// A count of <= 0 covers both 0 (no layers) and -1 (not counted yet), so a copy starts
		// only when the count is known to be positive.
		if (pickedProject.getNumberOfLayers() <= 0) { // there is not any measure layer
			Toast.makeText(this, R.string.project_measure_copy_no_survey_layers, Toast.LENGTH_SHORT).show();
		} else {
			// The activity serves as both the context and the feedback receiver, and the picked
			// project's name is the only argument.
			copyTask = new ProjectMeasureCopyTask(this, this);
			copyTask.execute(new String[]{ pickedProject.name });
		}
	}

	private void showProgressInfoDialog() {
		FragmentManager fm = getFragmentManager();
		// After the activity is recreated the dialog fragment may already exist under this tag, so
		// it is reused rather than added a second time.
		Fragment fragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG + "fragment");
		if (fragment != null) {
			progressInfoDialog = (ProgressInfoDialogFragment)fragment;
		} else {
			progressInfoDialog = new ProgressInfoDialogFragment();
			progressInfoDialog.setCancelable(false);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(progressInfoDialog, ProgressInfoDialogFragment.TAG + "fragment");
			ft.commit();
		}
	}

	private void dismissProgressInfoDialog() {
		FragmentManager fm = getFragmentManager();
		Fragment fragment = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG + "fragment");
		if (fragment != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(fragment);
			// Allows state loss so the removal still works when the task finishes after the
			// activity's state has been saved, where a plain commit would throw.
			ft.commitAllowingStateLoss();
		}
		progressInfoDialog = null;
	}

	@Override
	public void onTaskProgressChange(String info) {
		// The dialog appears with the first progress message rather than when the task starts.
		if (progressInfoDialog == null) {
			showProgressInfoDialog();
		}
		progressInfoDialog.setProgressInfo(info);
	}

	@Override
	public void onTaskFinish(MeasureMngTaskTag taskTag, boolean result, String info) {
		dismissProgressInfoDialog();
		// The result is RESULT_OK whether or not the copy succeeded. On success a non-empty
		// message is shown as a toast and the activity closes; on failure the message is shown in
		// a warning dialog and the activity closes when the user presses OK.
		setResult(RESULT_OK, new Intent());
		if (result) {
			if (!StringUtils.isNullOrEmpty(info)) {
				Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
			}
			finish();
		} else {
			new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_action_warning)
				.setTitle(R.string.warning)
				.setMessage(info)
				.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
				.show();
		}
	}

	/**
	 * Parcelable row model. numberOfLayers is -1 while not counted, 0 when the project has no
	 * survey layers, and positive otherwise.
	 */
	public static class ProjectItem implements Parcelable {

		public final String name;
		public final File projectDir;
		public int numberOfLayers = -1;
		public final long lastModificationTime;

		public ProjectItem(String name, File projectDir, int layersNumber, long date) {
			this.name = name;
			this.projectDir = projectDir;
			numberOfLayers = layersNumber;
			lastModificationTime = date;
		}

		/**
		 * Reads the fields in the same order writeToParcel writes them: name, path, count, time.
		 */
		public ProjectItem(Parcel in) {
			name = in.readString();
			projectDir = new File(in.readString());
			numberOfLayers = in.readInt();
			lastModificationTime = in.readLong();
		}

		public int getNumberOfLayers(){
			return numberOfLayers;
		}
		
		public void setNumberOfLayers(int numberOfLayers) {
			this.numberOfLayers = numberOfLayers;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			// The folder is stored as its absolute path and rebuilt as a File when read back.
			dest.writeString(projectDir.getAbsolutePath());
			dest.writeInt(numberOfLayers);
			dest.writeLong(lastModificationTime);
		}

		public static final Parcelable.Creator<ProjectItem> CREATOR = new Parcelable.Creator<ProjectItem>() {

			@Override
			public ProjectItem createFromParcel(Parcel in) {
				return new ProjectItem(in);
			}

			@Override
			public ProjectItem[] newArray(int size) {
				return new ProjectItem[size];
			}
		};
	}

	/**
	 * Caches a row's views together with the watcher attached to its layer text, so a recycled row
	 * can remove that watcher.
	 */
	private class ViewHolder {

		TextView nameText;
		TextView layersText;
		TextView dateText;
		ImageView projectIcon;
		TextWatcher layersWatcher;
	}

	private class ProjectsAdapter extends BaseAdapter {

		private List<ProjectItem> projectItems = new ArrayList<ProjectItem>();

		public ProjectsAdapter() {}

		public void updateItems(List<ProjectItem> items) {
			// Copies the list, so later changes to the caller's list do not change the rows.
			projectItems = new ArrayList<ProjectItem>(items);
			notifyDataSetChanged();
		}

		public ArrayList<ProjectItem> getListOfProjects() {
			return new ArrayList<ProjectItem>(projectItems);
		}

		public ProjectItem getProjectItem(int index) {
			// Returns null for an index past the end, including when the list is empty.
			return !projectItems.isEmpty() && projectItems.size() > index ? projectItems.get(index) : null;
		}

		@Override
		public int getCount() {
			return projectItems.size();
		}

		@Override
		public Object getItem(int position) {
			return projectItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used; every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ProjectItem projectItem = (ProjectItem)getItem(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_item_project_with_survey, null);
				holder.projectIcon = (ImageView)convertView.findViewById(R.id.project_item_icon);
				holder.nameText = (TextView)convertView.findViewById(R.id.project_name);
				holder.layersText = (TextView)convertView.findViewById(R.id.project_survey);
				holder.projectIcon = (ImageView)convertView.findViewById(R.id.project_item_icon);
				holder.dateText = (TextView)convertView.findViewById(R.id.project_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// A recycled row may still carry the watcher of the item it showed before. That
			// watcher is removed so it does not react to text written for this item.
			if (holder.layersWatcher != null) {
				holder.layersText.removeTextChangedListener(holder.layersWatcher);
				holder.layersWatcher = null;
			}
			holder.nameText.setText(projectItem.name);
			holder.layersText.setSelected(true);
			holder.dateText.setText(dateFormat.format(new Date(projectItem.lastModificationTime)));
			// Uncounted row: once the loader writes into layersText, the watcher calls
			// notifyDataSetChanged, so the rows are bound again from their items' current counts.
			if (projectItem.getNumberOfLayers() == -1) {
				holder.layersWatcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void afterTextChanged(Editable s) {
						ProjectsAdapter.this.notifyDataSetChanged();
					}
				};
				holder.layersText.addTextChangedListener(holder.layersWatcher);
				asyncLoader.calculateProjectSize(projectItem, holder.layersText);
				holder.projectIcon.setImageResource(R.drawable.project_icon);
			} else if (projectItem.getNumberOfLayers() == 0) {
				holder.projectIcon.setImageResource(R.drawable.project_icon);
				holder.layersText.setText(R.string.project_measure_copy_no_survey_layers);
			} else {
				// A positive count gets the launcher icon and the formatted layer count string.
				holder.projectIcon.setImageResource(R.drawable.ic_launcher);
				holder.layersText.setText(String.format(Locale.ENGLISH,
						getString(R.string.project_measure_copy_number_of_survey_layers, projectItem.getNumberOfLayers())));
			}
			return convertView;
		}
	}

}
