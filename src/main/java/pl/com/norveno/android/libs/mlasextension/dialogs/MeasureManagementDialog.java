/*
 * Shows a short menu of measurement-data actions (import, export, remove) and starts the dialog or
 * background task that belongs to each one. Import opens a file picker: a zip archive is first
 * sent to an unzip task, and on success its result path is imported with removal afterwards, while
 * any other picked file is imported directly. Export and removal open their own dialogs, and the
 * layers picked there come back through onExportLayersPicked and onLayersToClearPicked, which
 * start export or remove tasks. Each task gets this fragment as its MeasureMngTaskFeedback.
 * onTaskProgressChange and onTaskFinish drive one progress dialog on the host activity and end
 * with a toast or a warning alert.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngExportTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngImportTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngRemoveTask;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngUnzipTask;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Implements the picker, task and both sub-dialog feedback interfaces, so each step of import,
 * export and removal calls back into this one fragment.
 */
public class MeasureManagementDialog extends DialogFragment implements
		AdapterView.OnItemClickListener, NewFilePickerDialog.NewOnFilePickedListener,
		MeasureMngTaskFeedback, MeasurementExportDialog.ExportMeasurementDialogFeedback,
		RemoveMeasurementsDialog.ClearMeasurementDialogFeedback {

	/**
	 * Zip files take the unzip-then-import path in onFilePicked, and this and SHP_FILE_EXT are the
	 * only extensions given to the file picker.
	 */
	private static final String ZIP_FILE_EXT = "zip";

	private static final String SHP_FILE_EXT = "shp";

	private DataOptionsAdapter dataOptionsAdapter;
	/**
	 * Set in onAttach; the progress dialog, alerts, toasts, the import task and getHelper all use
	 * this field rather than getActivity().
	 */
	private TaxusOrmLiteActivity<MetaDatabaseHelper> activity;
	
	public static final String TAG = MeasureManagementDialog.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.map_menu_measures);

		// Must exist before loadItems, because addItemToAdapter writes into it; its constructor
		// also calls getActivity(), so it can only be built once the fragment is attached.
		dataOptionsAdapter = new DataOptionsAdapter();
		loadItems();

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.data_dialog, null);
		ListView dataList = (ListView) view.findViewById(R.id.data_dialog_list);
		dataList.setOnItemClickListener(this);
		dataList.setAdapter(dataOptionsAdapter);

		builder.setView(view);
		builder.setNeutralButton(R.string.close, null);

		AlertDialog dialog = builder.create();
		// Tapping outside closes the menu, and the Close button has no listener, so it only
		// dismisses the dialog.
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	
	
	@SuppressWarnings("unchecked")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Generic type arguments are erased at runtime, so only the raw class can be checked here,
		// and the cast below needs the unchecked suppression; a host of the wrong type fails at
		// once with IllegalStateException.
		if (! (activity  instanceof TaxusOrmLiteActivity<?>))
			throw new IllegalStateException(TAG + " must be attached to " + TaxusOrmLiteActivity.class.getSimpleName());
		this.activity = (TaxusOrmLiteActivity<MetaDatabaseHelper>) activity;
	}

	@Override
	public void onDetach() {
		// getHelper() and the task callbacks go through this field, so it is kept after onDetach
		// for tasks that finish after the menu is closed.
		super.onDetach();
	}
	
	protected void addItemToAdapter(Item item) {
		dataOptionsAdapter.addItem(item);
	}
	
	/**
	 * Takes a list position, not an item id; positions follow the order in which items were added.
	 */
	protected Item getItemFromAdapter(int id) {
		return (Item) dataOptionsAdapter.getItem(id);
	}
	
	/**
	 * Protected so subclasses can change the menu; onItemClick switches on the stored item id, not
	 * the position, so the order of entries here can change without breaking it.
	 */
	protected void loadItems() {
		addItemToAdapter(new Item(DataDialogAdapterItemId.IMPORT_DATA,
				getString(R.string.measurement_import_settings_title),
				getString(R.string.measurement_import_settings_description)));

		addItemToAdapter(new Item(DataDialogAdapterItemId.EXPORT_DATA,
				getString(R.string.measurement_export_settings_title),
				getString(R.string.measurement_export_settings_description)));
		
		addItemToAdapter(new Item(DataDialogAdapterItemId.REMOVE_MEASUREMENTS,
				getString(R.string.data_dialog_remove_measurements),
				getString(R.string.data_dialog_remove_measurements_description)));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Item item = (Item) dataOptionsAdapter.getItem(position);
		switch (item.getItemId()) {
		case DataDialogAdapterItemId.IMPORT_DATA:
			showFilePicker();
			break;
		case DataDialogAdapterItemId.EXPORT_DATA:
			showExportDialog();
			break;
		case DataDialogAdapterItemId.REMOVE_MEASUREMENTS:
			showRemoveMeasurementDialog();
			break;
		// An entry whose id matches none of the three constants is still shown but does nothing
		// when tapped.
		default:
			break;
		}
	}

	private void showRemoveMeasurementDialog(){
		final FragmentManager fm = getActivity().getFragmentManager();
		final RemoveMeasurementsDialog removeDialog = new RemoveMeasurementsDialog();
		// Shown under its TAG so onTaskFinish can find it later and reload its layers after a
		// removal.
		removeDialog.show(fm, RemoveMeasurementsDialog.TAG);
	}
	
	private void showFilePicker() {
		Bundle args = new Bundle(1);
		// Only zip and shp are offered, passed to the picker under the filterExtensions argument
		// key.
		String[] fileExtensions = { ZIP_FILE_EXT, SHP_FILE_EXT };
		args.putStringArray("filterExtensions",
				fileExtensions);
		NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
		filePickerDialog.setArguments(args);
		FragmentManager fm = getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(filePickerDialog, NewFilePickerDialog.class.getSimpleName());
		// commitAllowingStateLoss does not throw if the activity has already saved its state.
		ft.commitAllowingStateLoss();
	}

	private void showExportDialog() {
		FragmentManager fm = getActivity().getFragmentManager();
		MeasurementExportDialog exportDialog = new MeasurementExportDialog();
		exportDialog.show(fm, MeasurementExportDialog.TAG);
	}

	/**
	 * The comparison ignores case, so DATA.ZIP counts as zip; every other extension, shp included,
	 * goes straight to import.
	 */
	private boolean isZip(File file) {
		return FileHelper.getExtensionOfFile(file)
				.equalsIgnoreCase(ZIP_FILE_EXT);
	}

	@Override
	public void onFilePicked(File pickedFile) {
		if (isZip(pickedFile)) {
			unzipFile(pickedFile);
		} else {
			// The removeAfterImport flag is false for a file the user picked, and true only for
			// the unzipped result in onTaskFinish.
			startImport(pickedFile, false);
		}
	}

	private void unzipFile(File file) {
		MeasureMngUnzipTask unzipTask = new MeasureMngUnzipTask(getActivity(),
				this);
		unzipTask.execute(file);
	}

	private void startImport(File file, boolean removeAfterImport) {
		MeasureMngImportTask importTask = new MeasureMngImportTask(activity,
				this, removeAfterImport);
		importTask.execute(file);
	}
	
	private void startExportTask(String[] layers, boolean addMultimedia) {
		// The multimedia folder is the multimedia_dir string resolved under the base file path
		// from AppProperties, and the layers array is passed as the task's execute arguments.
		MeasureMngExportTask exportTask = new MeasureMngExportTask(
				getActivity(), this, new File(AppProperties.getInstance()
						.getBaseFilePath(), getActivity().getString(
						R.string.multimedia_dir)),addMultimedia);
		exportTask.execute(layers);
	}
	
	private void startClearTask(List<String> layers)
	{
		MeasureMngRemoveTask clearTask = new MeasureMngRemoveTask(
				getActivity(), this);
		clearTask.execute(layers);
	}

	private void updateMeasureMngProgressDialog(String message) {
		ProgressInfoDialogFragment.showOrUpdate( activity,message);
	}
	
	private void dismissMeasureMngProgressDialog() {
		ProgressInfoDialogFragment.hideDialog(activity);
	}

	@Override
	public void onTaskProgressChange(String message) {
		updateMeasureMngProgressDialog(message);
	}

	@Override
	public void onTaskFinish(MeasureMngTaskTag taskTag, boolean success,
			String result) {
		// Runs first on both success and failure, so the progress dialog does not stay up after a
		// task reports its end.
		dismissMeasureMngProgressDialog();
		if (success) {
			if (MeasureMngTaskTag.UNZIP_TASK.equals(taskTag)) {
				// The unzip result string is taken as the path to import, and true asks the import
				// task to remove it afterwards.
				startImport(new File(result), true);
			}
			if( MeasureMngTaskTag.CLEAR_LAYER_TASK.equals(taskTag) ){
				// The remove dialog may already be closed; a null lookup just skips the reload.
				Fragment fragment = activity.getFragmentManager()
						.findFragmentByTag(RemoveMeasurementsDialog.TAG);
				if( fragment != null )
				{
					((RemoveMeasurementsDialog) fragment).reLoadLayers();
				}
			}
			// Any successful task with a non-empty result, unzip included, shows that result as a
			// short toast.
			if( !StringUtils.isNullOrEmpty(result) )
				Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
		} else {
			// On failure the result string becomes the message of a warning alert.
			new AlertDialog.Builder(activity)
					.setIcon(R.drawable.ic_action_warning)
					.setTitle(R.string.warning)
					.setMessage(result)
					.setNeutralButton(R.string.ok,    null)
					.show();
		}
	}



	@Override
	public void onExportLayersPicked(String[] layers, boolean attachMultimedia) {
		startExportTask(layers, attachMultimedia);
	}

	@Override
	public void onLayersToClearPicked(List<String> layer) {
		startClearTask(layer);		
	}

	/**
	 * Serves as the database helper for the task callbacks. It needs the host activity, so it is
	 * valid from onAttach on, also after the menu is closed.
	 */
	@Override
	public MetaDatabaseHelper getHelper() {
		return activity.getHelper();
	}

	/**
	 * Caches the two text views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		public TextView title;
		public TextView description;
	}

	/**
	 * Immutable menu entry: itemId is matched against DataDialogAdapterItemId in onItemClick,
	 * while title and description fill the row.
	 */
	protected class Item {
		private final int itemId;
		private final String title;
		private final String description;


		public int getItemId() {
			return itemId;
		}

		public String getTitle() {
			return title;
		}

		public String getDescription() {
			return description;
		}

		public Item(int itemId, String title, String description) {
			this.itemId = itemId;
			this.title = title;
			this.description = description;
		}
	}

	private class DataOptionsAdapter extends BaseAdapter {

		private List<Item> items;
		private LayoutInflater mInflater;

		public DataOptionsAdapter() {
			items = new ArrayList<MeasureManagementDialog.Item>();
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(Item item) {
			items.add(item);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; onItemClick ignores it and reads the Item itself.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = items.get(position);
			// A new row is inflated against parent for its layout params but not attached, since
			// the list attaches it; a recycled row only rebinds both texts through its holder.
			if (convertView == null) {
				ViewHolder holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.data_dialog_list_row,
						parent, false);
				holder.title = (TextView) convertView
						.findViewById(R.id.data_dialog_list_row_title);
				holder.description = (TextView) convertView
						.findViewById(R.id.data_dialog_list_row_description);

				holder.title.setText(item.getTitle());
				holder.description.setText(item.getDescription());

				convertView.setTag(holder);
			} else {
				ViewHolder holder = (ViewHolder) convertView.getTag();
				holder.title.setText(item.getTitle());
				holder.description.setText(item.getDescription());
			}
			return convertView;
		}
	}

	/**
	 * Int ids used as the switch cases in onItemClick; loadItems gives each one to exactly one
	 * entry.
	 */
	protected static class DataDialogAdapterItemId {
		private static final int IMPORT_DATA = 0;
		private static final int EXPORT_DATA = 1;
		private static final int REMOVE_MEASUREMENTS = 2;
	}
	
}
