/*
 * Shows the forestries fetched by MLasForestryService as a list of checkboxes and collects which
 * ones the user selects. onCreateView builds the list adapter, shows a cancelable connecting
 * dialog and starts ForestryLoader with the configuration given earlier through setConfiguration,
 * so that call must come first. The loader fetches in the background. Back on the UI thread it
 * either fills the adapter with "address,name" strings or shows an error dialog whose dismissal
 * closes the activity. The adapter keeps the selected addresses, which the host reads through
 * getSelectedForestries. Dismissing the connecting dialog while the load is running cancels it and
 * finishes the activity.
 */
package pl.com.norveno.android.amldata.silp;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mlas.R;

public class SilpAreaTab extends Fragment {
	private ListView forestryList;
	private ProgressInfoDialogFragment connectingFragment;
	private ForestryDataSet forestryDataSet;
	private SilpConfiguration silpConfiguration;
	private CheckBox selectAll;
	private ForestryLoader forestryLoader;
	/**
	 * Marker text: any item whose label contains it is shown disabled and is skipped by
	 * select-all.
	 */
	private static final String NO_GEOMETRY = "Brak geometrii";

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.silp_area_tab,
				null);

		selectAll = (CheckBox) root.findViewById(R.id.silp_area_tab_select_all_checkBox);

		// Checking selects every item without NO_GEOMETRY and unchecking clears the whole
		// selection; both redraw the list and refresh the options menu.
		selectAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					forestryDataSet.selectAll();
				} else {
					forestryDataSet.clearSelection();
				}

			}
		});

		forestryList = (ListView) root.findViewById(R.id.silp_area_tab_list);

		// Built here because its constructor needs getActivity(); the field stays null until then,
		// and getSelectedForestries relies on that.
		forestryDataSet = new ForestryDataSet();

		forestryList.setAdapter(forestryDataSet);

		// The dialog keeps a reference back to this tab so that closing it can cancel the load
		// started just below.
		showConnectingDialog();

		forestryLoader = new ForestryLoader();

		// executeOnExecutor exists only from API 11, and the thread pool keeps this load from
		// waiting behind other AsyncTasks on the default executor. silpConfiguration must already
		// be set, since doInBackground reads its fields directly.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			forestryLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					silpConfiguration);
		} else {
			forestryLoader.execute(silpConfiguration);
		}

		return root;
	}

	private void showConnectingDialog() {
		connectingFragment = new ConnectingDialog();
		((ConnectingDialog) connectingFragment).tab = this;
		// Cancelable so that Back dismisses it, which runs ConnectingDialog.onDismiss and cancels
		// a running load.
		connectingFragment.setCancelable(true);
		connectingFragment
				.setProgressInfo(getString(R.string.silp_config_dialog_connecting));
		FragmentTransaction ft = getActivity().getFragmentManager()
				.beginTransaction();
		ft.add(connectingFragment, "CONNECTING");
		// commitAllowingStateLoss lets this run even after the activity has saved its state, at
		// the cost of the dialog not being restored.
		ft.commitAllowingStateLoss();
	}

	public void setConfiguration(SilpConfiguration config) {
		silpConfiguration = config;
	}

	/**
	 * Returns the adapter's own selection list, not a copy, or null before onCreateView has run.
	 */
	public ArrayList<String> getSelectedForestries() {

		return forestryDataSet != null ? forestryDataSet
				.getSelectedForestries() : null;
	}

	/**
	 * True only while the background fetch is running; a finished or cancelled loader, or no
	 * loader yet, gives false.
	 */
	public boolean isConnecting() {
		return forestryLoader != null
				&& forestryLoader.getStatus() == AsyncTask.Status.RUNNING;
	}

	/**
	 * Guarded because loader and click callbacks can arrive after the fragment is detached, when
	 * getActivity() is null.
	 */
	private void invalidateOptionsMenu() {
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}

	}

	/**
	 * Adapter over "address,name" strings; selectedForestries holds only the address part of each
	 * checked row.
	 */
	private class ForestryDataSet extends BaseAdapter {
		private List<String> items = new ArrayList<String>();
		private ArrayList<String> selectedForestries = new ArrayList<String>();

		private LayoutInflater inflater;

		public ArrayList<String> getSelectedForestries() {
			return selectedForestries;
		}

		public ForestryDataSet() {
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(String item) {
			items.add(item);
		}

		/**
		 * Example: items "12,North" and "15,South" give the selection ["12","15"], and an item
		 * whose text contains NO_GEOMETRY is left out. Clearing first keeps repeated calls from
		 * adding duplicates.
		 */
		public void selectAll() {
			selectedForestries.clear();
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(
					',');
			for (String item : items) {
				if (!item.contains(NO_GEOMETRY)) {
					splitter.setString(item);
					selectedForestries.add(splitter.next());
				}
			}
			notifyDataSetChanged();
			invalidateOptionsMenu();
		}

		public void clearSelection() {
			selectedForestries.clear();
			notifyDataSetChanged();
			invalidateOptionsMenu();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return items.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// items are stored as "address,name"; the address is the selection key
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(
					',');
			splitter.setString(items.get(position));

			final String forestCode = splitter.next();
			ViewHolder holder;
			// Both branches set a new text and listener, because a recycled row must act on the
			// forestCode of the position now shown.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = inflater.inflate(R.layout.silp_import_list_item,
						null);

				holder.forestry = (CheckBox) convertView
						.findViewById(R.id.silp_import_item_checkBox);
				holder.forestry.setText(items.get(position));
				// Checking adds the address and unchecking removes one occurrence of it; either
				// way the select-all box is unticked.
				holder.forestry.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox check = (CheckBox) v;
						if (check.isChecked()) {
							selectedForestries.add(forestCode);
						} else {
							selectedForestries.remove(forestCode);
						}
						checkIfAllSelected();
						invalidateOptionsMenu();
					}

				});

				// The checked state comes from selectedForestries, so it survives row recycling
				// and select-all or clear.
				holder.forestry.setChecked(selectedForestries
						.contains(forestCode));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.forestry.setText(items.get(position));
				holder.forestry.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox check = (CheckBox) v;
						if (check.isChecked()) {
							selectedForestries.add(forestCode);
						} else {
							selectedForestries.remove(forestCode);
						}
						checkIfAllSelected();
						invalidateOptionsMenu();
					}

				});

				holder.forestry.setChecked(selectedForestries
						.contains(forestCode));

			}

			// The enabled state follows the label text, matching the rows that selectAll skips.
			if (!holder.forestry.getText().toString().contains(NO_GEOMETRY)) {
				holder.forestry.setEnabled(true);
			} else {
				holder.forestry.setEnabled(false);
			}

			return convertView;
		}

		/**
		 * Only ever unticks the select-all box; it never ticks it, even when every row ends up
		 * checked.
		 */
		private void checkIfAllSelected() {
			if (selectAll.isChecked()) {
				selectAll.setChecked(false);
			}
		}
	}

	private class ForestryLoader extends
			AsyncTask<SilpConfiguration, Void, SilpForestryItem[]> {

		/**
		 * Runs off the UI thread and uses only params[0]; a result obtained after cancellation is
		 * replaced by null.
		 */
		@Override
		protected SilpForestryItem[] doInBackground(
				SilpConfiguration... params) {
			MLasForestryService service = new MLasForestryService();
			SilpForestryItem[] list = service.getForestryArray(
					params[0].getAddress(), params[0].getPort(),
					params[0].getLogin(), params[0].getPass(),
					params[0].getDbName());

			if (isCancelled()) {
				list = null;
			}

			return list;
		}

		/**
		 * Runs on the UI thread. A non-empty result closes the connecting dialog and appends one
		 * "address,name" item per entry, while a null or empty result shows the error dialog
		 * instead.
		 */
		@Override
		protected void onPostExecute(SilpForestryItem[] result) {

			if (!isCancelled()) {
				if (result != null && result.length != 0) {
					if (connectingFragment != null
							&& connectingFragment.isVisible()) {
						connectingFragment.dismiss();
					}

					for (SilpForestryItem item : result) {
						forestryDataSet.addItem(item.forestryAddress + ","
								+ item.forestryName);
					}

					forestryDataSet.notifyDataSetChanged();
					invalidateOptionsMenu();

					super.onPostExecute(result);
				} else {
					showSomethingWentWrongDialog();
				}
			}

		}

	}

	/**
	 * Interrupts the worker thread through cancel(true) and closes the connecting dialog; does
	 * nothing unless the loader is running.
	 */
	public void cancelConnecting() {
		if (forestryLoader != null
				&& forestryLoader.getStatus() == AsyncTask.Status.RUNNING) {
			forestryLoader.cancel(true);
			if (connectingFragment != null && connectingFragment.isVisible()) {
				connectingFragment.dismiss();
			}
		}
	}

	private void showSomethingWentWrongDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_title_error);
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setMessage(R.string.silp_config_dialog_connection_error);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog dialog = builder.create();
		// Dismissing the error dialog by any means finishes the hosting activity, so a failed
		// connection always leaves this screen.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				getActivity().finish();

			}
		});
		dialog.show();
	}

	/** The connecting dialog: a fragment the platform adds must be a public static class. */
	public static class ConnectingDialog extends ProgressInfoDialogFragment {
		/**
		 * Set by showConnectingDialog; it is null if the platform recreates the dialog, and then
		 * dismissal cancels nothing.
		 */
		private SilpAreaTab tab;

		@Override
		public void onDismiss(DialogInterface dialog) {
			// A dismissal while loading cancels the load and finishes the activity; a dismissal
			// after the load has ended just closes the dialog.
			if (tab != null && tab.isConnecting()) {
				tab.cancelConnecting();
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
			super.onDismiss(dialog);
		}
	}

	public static class ViewHolder {
		public CheckBox forestry;
	}

}
