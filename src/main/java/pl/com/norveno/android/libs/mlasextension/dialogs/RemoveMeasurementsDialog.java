/*
 * Lets the user pick measurement layers to clear and hands the chosen table names to the host
 * activity. onCreateDialog builds a ListView backed by MeasureLayersAdapter and calls
 * reLoadLayers. That first shows a single loading row, then runs loadLayers on a background
 * AsyncTask, which queries layers through the host's MetaDatabaseHelper and counts each layer's
 * geometries. Ticking rows fills the adapter's checked list, and the Remove button passes those
 * table names to removeItemsDialog, which asks for confirmation before calling
 * ClearMeasurementDialogFeedback.onLayersToClearPicked. onAttach must have stored the host as
 * feedback before loading, since both the background task and the confirmation call it.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasurementLayerItem;

public class RemoveMeasurementsDialog extends DialogFragment {

	public static final String TAG = RemoveMeasurementsDialog.class.getSimpleName();

	/**
	 * Host activity, set in onAttach; it supplies the database helper for loading and receives the
	 * table names to clear.
	 */
	private ClearMeasurementDialogFeedback feedback;

	private MeasureLayersAdapter measureLayersAdapter;
	private ListView listView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.measurement_remove_dialog, null);

		// The adapter must exist before reLoadLayers runs, because reLoadLayers writes the loading
		// row into it.
		measureLayersAdapter = new MeasureLayersAdapter();
		listView = new ListView(getActivity());
		listView.setAdapter(measureLayersAdapter);

		reLoadLayers();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		// The selection is read when the button is pressed, not when the dialog is built, so it
		// reflects the rows ticked at that moment.
		builder.setPositiveButton(R.string.remove,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeItemsDialog(measureLayersAdapter
								.getSelectedItems());
					}
				});
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setTitle(R.string.data_dialog_remove_measurements_description);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setView(listView);
		return builder.create();
	}

	public void reLoadLayers() {
		// A single item with counter -1 is the marker getItemViewType treats as the loading row,
		// so the list shows a progress indicator until loadLayers replaces it.
		List<MeasurementLayerItem> items = new ArrayList<MeasurementLayerItem>();
		items.add(new MeasurementLayerItem("", "", -1));

		measureLayersAdapter.setLayersItemsList(items);
		measureLayersAdapter.notifyDataSetChanged();
		loadLayers();
	}

	@Override
	public void onDestroyView() {
		// For a retained instance, clearing the dismiss message before the view is destroyed keeps
		// the view teardown from dismissing the dialog.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		// Fails at once when the host cannot supply a helper or receive results, rather than later
		// inside the background task.
		if (activity instanceof ClearMeasurementDialogFeedback) {
			feedback = (ClearMeasurementDialogFeedback) activity;
		} else {
			throw new IllegalStateException(
					"Measure management activity not found");
		}
		super.onAttach(activity);
	}

	private void loadLayers() {
		AsyncTask<Void, Void, List<MeasurementLayerItem>> loadTask = new AsyncTask<Void, Void, List<MeasurementLayerItem>>() {
			@Override
			protected List<MeasurementLayerItem> doInBackground(Void... params) {
				List<MeasurementLayerItem> exportItems = new ArrayList<MeasurementLayerItem>();

				ArrayList<Layer> layers = new ArrayList<Layer>();
				// A query failure is only printed; layers stays empty, so onPostExecute reports
				// that there are no layers and closes the dialog.
				try {
					layers = new ArrayList<Layer>(QueryHelper.getMeasurementLayersWithData(feedback.getHelper()));
				} catch (SQLException e) {
					e.printStackTrace();
				}

				for(Layer layer : layers) {

					// Each layer's data is cast to LayerVector. Its data table name is both the
					// item's key and the table whose geometries AMLDatabase counts, and the layer
					// name becomes the shown description.
					MeasurementLayerItem item = new MeasurementLayerItem(
							((LayerVector)layer.getData()).getDataTableName(), layer.getName(),
								AMLDatabase.getInstance().getNumberOfGeometries(
										((LayerVector)layer.getData()).getDataTableName()));
					exportItems.add(item);
				}

				return exportItems;
			}

			@Override
			protected void onPostExecute(List<MeasurementLayerItem> exportItems) {
				// The task can finish after the fragment is detached; with no activity there is
				// nothing to update.
				if (getActivity() == null)
					return;
				if (exportItems == null || exportItems.size() == 0) {
					Toast.makeText(getActivity(), R.string.measurement_export_settings_no_measurement_layers,
							Toast.LENGTH_SHORT).show();
					// Allowing state loss lets the dismissal go through even if the activity saved
					// its state while the query ran.
					dismissAllowingStateLoss();
					return;
				}
				measureLayersAdapter.setLayersItemsList(exportItems);
				measureLayersAdapter.notifyDataSetChanged();
			}
		};

		loadTask.execute();
	}

	/**
	 * Builds a centred horizontal row with an indeterminate spinner and loading text; it is built
	 * fresh on each call and carries no tag.
	 */
	private View prepareLoadingItem(){
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setGravity(Gravity.CENTER);

		layout.setLayoutParams(params);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		ProgressBar pb = new ProgressBar(getActivity());
		pb.setIndeterminate(true);
		layout.addView(pb);

		TextView tv = new TextView(getActivity());
		tv.setText(R.string.loading);
		layout.addView(tv);
		return layout;
	}

	public interface ClearMeasurementDialogFeedback {
		void onLayersToClearPicked(List<String> layerNames);
		MetaDatabaseHelper getHelper();
	}

	/**
	 * Holds the displayed items and, separately, the items the user ticked; ticked items are
	 * matched with contains, so membership depends on MeasurementLayerItem equality.
	 */
	private class MeasureLayersAdapter extends BaseAdapter {
		private static final int LOADING_ITEM = 0;
		private static final int NORMAL_ITEM = 1;
		private List<MeasurementLayerItem> itemsList = new ArrayList<>();
		private List<MeasurementLayerItem> checkedItemsList = new ArrayList<>();
		private LayoutInflater mInflater;

		public MeasureLayersAdapter() {
			super();
			mInflater = (LayoutInflater) RemoveMeasurementsDialog.this
					.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setLayersItemsList(List<MeasurementLayerItem> itemsList) {
			this.itemsList = itemsList;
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
		public int getItemViewType(int position) {
			// Only the exact one-item list whose first item has counter -1 counts as loading; for
			// example, a real list of one layer with 5 objects renders as a normal row.
			return (position == 0) && itemsList.size() == 1 && itemsList.get(0).objectsCounter == -1
					? LOADING_ITEM : NORMAL_ITEM;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(getItemViewType(position) == NORMAL_ITEM){
				final MeasurementLayerItem item = itemsList.get(position);
				// The loading row has no tag, so a recycled loading view is never mistaken for a
				// normal row and a fresh row is inflated instead.
				if(convertView == null || convertView.getTag() == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.remove_measurements_item_row,
							parent, false);
					holder.layerName = (CheckBox) convertView.findViewById(
							R.id.measurement_remove_row_layer_name);
					holder.layerName.setText(item.tableDescription);
					holder.objectsCounter = (TextView) convertView.findViewById(
							R.id.measurement_remove_row_items_counter);
					// The count is turned into text first and formatted with Locale.ENGLISH, so
					// the output does not depend on the device locale.
					holder.objectsCounter.setText(String.format(Locale.ENGLISH,
							getString(R.string.data_dialog_remove_number_of_objects),
							String.valueOf(item.objectsCounter)));
					convertView.setTag(holder);
				}else {
					holder = (ViewHolder) convertView.getTag();
					holder.layerName.setText(item.tableDescription);
					holder.objectsCounter.setText(String.format(Locale.ENGLISH,
							getString(R.string.data_dialog_remove_number_of_objects),
							String.valueOf(item.objectsCounter)));
				}
				// Checked state is restored from checkedItemsList on every bind, because a
				// recycled row keeps whatever state its previous item had.
				holder.layerName.setChecked(checkedItemsList.contains(item));
				holder.layerName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles membership: the first click adds the item and a second click
						// removes it.
						if(checkedItemsList.contains(item))
							checkedItemsList.remove(item);
						else
							checkedItemsList.add(item);
					}
				});
			}else{
				convertView = prepareLoadingItem();
			}
			return convertView;
		}

		/**
		 * Returns data table names, not display names, in the order the rows were ticked.
		 */
		public List<String> getSelectedItems(){
			List<String> list = new ArrayList<>();
			for(MeasurementLayerItem selected : checkedItemsList)
				list.add(selected.tableName);
			return list;
		}

	}

	private class ViewHolder {
		public CheckBox layerName;
		public TextView objectsCounter;
	}

	private void removeItemsDialog(final List<String> layerNames) {
		// An empty selection only shows a toast; the host is called only from the confirmation's
		// positive button, not from the Remove button itself.
		if(layerNames.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.ic_action_warning)
					.setTitle(R.string.layerMeasurementTool_settings_title)
					.setMessage(getString(R.string.data_dialog_remove_measurements_confirm))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							feedback.onLayersToClearPicked(layerNames);
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// User cancelled the dialog
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}else{
			Toast.makeText(getActivity(), R.string.select_layers_to_delete, Toast.LENGTH_LONG).show();
		}

	}

}
