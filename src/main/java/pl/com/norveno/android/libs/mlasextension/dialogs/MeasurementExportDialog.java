/*
 * Lists the measurement layers that hold data as checkable rows with their object counts, and lets
 * the user pick which to export and whether to attach multimedia. The rows come from a background
 * AsyncTask that queries through the host's database helper; a progress bar shows until it ends,
 * and an empty result closes the dialog with a toast. Layers with at least one object start
 * checked, and the adapter keeps the chosen table names as the user toggles rows. The Export
 * button passes that selection and the checkbox state to onExportLayersPicked, which subclasses
 * may override.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataexport.ExportMeasurement;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasurementExportDialog extends DialogFragment {

	public static final String TAG = MeasurementExportDialog.class
			.getSimpleName();


	/**
	 * Hidden as soon as layer loading ends, whatever it returned.
	 */
	private ProgressBar loadingProgressBar;
	private MeasurementExportAdapter measurementExportAdapter;
	private CheckBox attachMultimediaCheckBox;

	/**
	 * The host activity, checked in onAttach; it supplies the database helper for loading and
	 * receives the chosen layers.
	 */
	private ExportMeasurementDialogFeedback feedback;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getLayoutInflater();
		View view = inflater.inflate(R.layout.measurement_export_dialog, null);

		measurementExportAdapter = new MeasurementExportAdapter();

		// Started before the views below are looked up; onPostExecute runs on the main thread only
		// after onCreateDialog has returned, so loadingProgressBar is set by then.
		loadLayers();

		ListView list = (ListView) view
				.findViewById(R.id.measurement_export_dialog_layersList);
		attachMultimediaCheckBox = (CheckBox) view
				.findViewById(R.id.measurement_export_attach_checkBox);
		loadingProgressBar = (ProgressBar) view
				.findViewById(R.id.measurement_export_dialog_layers_loading);

		list.setAdapter(measurementExportAdapter);
		
		((TextView) view.findViewById(R.id.measurement_export_dialog_encodingInfo))
				.setText(String
						.format(getString(R.string.measurement_export_settings_encoding_info),
								AppProperties.getInstance()
										.getMeasurementCharset()));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.measurement_export_settings_title);
		builder.setView(view);
		builder.setPositiveButton(
				R.string.measurement_export_settings_export,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// With nothing selected no export starts and a toast explains why; the
						// dialog still closes, as it does for any AlertDialog button.
						if( measurementExportAdapter.getSelectedItems().length>0)
							onExportLayersPicked(
									measurementExportAdapter.getSelectedItems(),
									attachMultimediaCheckBox.isChecked());
						else
							Toast.makeText(MeasurementExportDialog.this.getActivity(),
									R.string.measurement_export_settings_nothing_to_export,
									Toast.LENGTH_LONG).show();
							
					}
				});

		builder.setNegativeButton(R.string.cancel, null);

		return builder.create();
	}

	@Override
	public void onAttach(Activity activity) {
		// The check runs before super.onAttach, so a host without the interface fails with
		// IllegalStateException.
		if (!(activity instanceof ExportMeasurementDialogFeedback))
			throw new IllegalStateException(
					"Measure management activity not found");
		feedback = (ExportMeasurementDialogFeedback) activity;
		super.onAttach(activity);
	}

	/**
	 * One row: the data table name used as the export key, the layer name shown to the user, and
	 * the layer's geometry count.
	 */
	private class MeasurementExportItem {
		private final String tableName;
		private final String tableDescription;
		private final int objectsCounter;

		public String getTableName() {
			return tableName;
		}

		public String getTableDescription() {
			return tableDescription;
		}

		public int getObjectsCounter() {
			return objectsCounter;
		}

		public MeasurementExportItem(String tableName,
				String tableDescription, int objectsCounter) {
			this.tableName = tableName;
			this.tableDescription = tableDescription;
			this.objectsCounter = objectsCounter;
		}

	}

	private class ViewHolder {
		public CheckBox layerName;
		public TextView objectsCounter;
	}

	private class MeasurementExportAdapter extends BaseAdapter {

		private List<MeasurementExportItem> itemsList;
		/**
		 * Table names of the checked rows, in the order they were chosen; the export reads this
		 * list, not the CheckBox widgets, so recycling rows cannot lose a choice.
		 */
		private List<String> selectedItems;
		private LayoutInflater mInflater;

		public MeasurementExportAdapter() {
			itemsList = new ArrayList<MeasurementExportItem>();
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			selectedItems = new ArrayList<String>();
		}

		/**
		 * Preselects each table with a positive count; for counts 3, 0 and 5, the first and third
		 * tables start checked.
		 */
		public void setExportItemsList(List<MeasurementExportItem> itemsList) {
			this.itemsList = itemsList;
			for (MeasurementExportItem item : itemsList) {
				if( item.objectsCounter>0)
					selectedItems.add(item.getTableName());
			}
		}

		public String[] getSelectedItems() {
			// Returns a new array on each call, in the order of selectedItems.
			return selectedItems.toArray(new String[selectedItems.size()]);
		}

		@Override
		public int getCount() {
			return itemsList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final MeasurementExportItem item = itemsList.get(position);

			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				// Inflated with a null parent, so the layout_ attributes on the row's root are not
				// applied.
				convertView = mInflater.inflate(
						R.layout.measurement_export_list_row, null);

				holder.layerName = (CheckBox) convertView
						.findViewById(R.id.measurement_export_row_layer_name);
				prepareCheckBox(position, holder, item);

				holder.objectsCounter = (TextView) convertView
						.findViewById(R.id.measurement_export_row_items_counter);

				holder.layerName.setText(itemsList.get(position)
						.getTableDescription());
				holder.objectsCounter.setText(String.valueOf(itemsList.get(
						position).getObjectsCounter()));
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
				holder.layerName.setText(itemsList.get(position)
						.getTableDescription());
				holder.objectsCounter.setText(String.valueOf(itemsList.get(
						position).getObjectsCounter()));

				prepareCheckBox(position, holder, item);
			}

			// A new listener is set on every bind to capture this position's item; a listener left
			// from an earlier position would toggle the wrong table on a recycled row.
			holder.layerName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox currCeck = (CheckBox) v;
					if (currCeck.isChecked())
						addSelectedItem(item.getTableName());
					else
						removeSelectedItem(item.getTableName());

				}
			});

			return convertView;
		}

		private void prepareCheckBox(int position, ViewHolder holder,
				MeasurementExportItem item) {
			// setChecked does not fire the OnClickListener, so restoring the state here never
			// changes selectedItems.
			if (selectedItems.contains(item.getTableName()))
				holder.layerName.setChecked(true);
			else
				holder.layerName.setChecked(false);
		}

		private void addSelectedItem(String item) {
			// Skips names already selected, so clicking a checked row again cannot add a second
			// copy.
			if (selectedItems.indexOf(item) == -1)
				selectedItems.add(item);
		}

		private void removeSelectedItem(String item) {
			if (selectedItems.indexOf(item) != -1)
				selectedItems.remove(item);
		}

	}

	private void loadLayers() {
		AsyncTask<Void, Void, List<MeasurementExportItem>> asyncTask = new AsyncTask<Void, Void, List<MeasurementExportItem>>() {

			@Override
			protected List<MeasurementExportItem> doInBackground(Void... params) {
				List<MeasurementExportItem> exportItems = new ArrayList<MeasurementExportDialog.MeasurementExportItem>();
				try {
					// Each layer's data is cast to LayerVector for its table name, which serves as
					// the export key; the layer name becomes the row text and AMLDatabase supplies
					// the geometry count.
					for (Layer layer : QueryHelper
							.getMeasurementLayersWithData(feedback.getHelper())) {
						MeasurementExportItem item = new MeasurementExportItem(
								((LayerVector) layer.getData())
										.getDataTableName(), layer.getName(),
								AMLDatabase
										.getInstance()
										.getNumberOfGeometries(
												((LayerVector) layer.getData())
														.getDataTableName()));
						exportItems.add(item);
					}
				} catch (SQLException e) {
					// A query failure is only logged: rows collected before it are still returned,
					// and if there are none the dialog closes in onPostExecute.
					Log.w(TAG, "Cannot retrieve measurement layers: "
							+ e.getMessage() + ", skipping");
				}

				return exportItems;
			}

			@Override
			protected void onPostExecute(List<MeasurementExportItem> items) {
				loadingProgressBar.setVisibility(View.GONE);
				if (items != null && items.size() != 0) {
					measurementExportAdapter.setExportItemsList(items);
					// The list draws the new rows only after this notification.
					measurementExportAdapter.notifyDataSetChanged();
				} else {
					// With no layers there is nothing to export, so a toast explains why and the
					// dialog closes; dismissAllowingStateLoss does not throw if the activity has
					// already saved its state.
					Toast.makeText(
							MeasurementExportDialog.this.getActivity(),
							R.string.measurement_export_settings_no_measurement_layers,
							Toast.LENGTH_SHORT).show();
					MeasurementExportDialog.this.dismissAllowingStateLoss();
				}
			}

		};
		// From Honeycomb on, plain execute() runs tasks one at a time on a serial executor; the
		// thread pool lets this query run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			asyncTask.execute();
		}
	}

	/**
	 * Hands the chosen tables to the host activity; the server variant exports them itself.
	 */
	protected void onExportLayersPicked(String[] layers, boolean addMultimedia) {
		feedback.onExportLayersPicked(layers, addMultimedia);
	}

	/**
	 * Implemented by the host activity; getHelper is called from the background thread in
	 * loadLayers, and onExportLayersPicked receives the Export button's choice.
	 */
	public static interface ExportMeasurementDialogFeedback {
		MetaDatabaseHelper getHelper();

		void onExportLayersPicked(String[] layers, boolean addMultimedia);
	}

	/**
	 * Lets subclasses read the checkbox state at the moment they export themselves.
	 */
	protected boolean attachMultimedia() {
		return attachMultimediaCheckBox.isChecked();
	}
	
	protected void exportTables(List<String> tableNames) {
		ExportMeasurement exportMeasurement = new ExportMeasurement(
				getActivity(), new File(AppProperties.getInstance()
						.getBaseFilePath(), getActivity().getString(
						R.string.multimedia_dir)));
		exportMeasurement.export(tableNames, attachMultimedia());
		dismiss();
	}

}
