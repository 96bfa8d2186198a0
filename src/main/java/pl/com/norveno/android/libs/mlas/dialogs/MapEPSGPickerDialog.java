/*
 * Lets the user pick a map coordinate system code from a filterable list. On view creation the
 * dialog reads an optional alternative file name, first from saved state and otherwise from the
 * arguments. It then loads the definitions in the background, putting the last-picked codes first
 * and highlighting them, and attaches the adapter and a text filter. Picking an item records its
 * code as the latest map choice, passes it as an Integer to the listener and closes the dialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGDefinition;
import pl.com.norveno.android.libs.commons.epsg.EPSGFileReader;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Dialog showing the list of supported map EPSG and allowing to filter them.
 * 
 */
public class MapEPSGPickerDialog extends BaseEPSGPickerDialog {

	/**
	 * Pass the alternative file name with the list of epsg as string
	 * if the list from default assets file is not to be taken.
	 */
	public final static String ALT_FILE_NAME_PARAM = "epsgFileName";

	/**
	 * Null selects the reader's default file. It is saved so that a recreated dialog loads the
	 * same list.
	 */
	private String epsgFileName;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(ALT_FILE_NAME_PARAM, epsgFileName);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
		EPSGWithLastPicked epsgWithLastPicked = (EPSGWithLastPicked) adapter.getItemAtPosition(position);
		EPSGLastChoicePersister.setLastPickedCodeForMap(getActivity(), epsgWithLastPicked.getEpsg().getCode());
		if (mOnEpgsPickedListener != null) {
			// Codes are held as strings, so Integer.valueOf throws NumberFormatException for a
			// code that is not numeric.
			mOnEpgsPickedListener.onEPSGPicked(Integer.valueOf(epsgWithLastPicked.getEpsg().getCode()));
		}
		dismiss();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Saved state takes precedence over the arguments. With neither present, the default file
		// is used.
		if (savedInstanceState == null) {
			savedInstanceState = getArguments();
		}
		if (savedInstanceState != null) {
			epsgFileName = savedInstanceState.getString(ALT_FILE_NAME_PARAM, null);
		} else {
			epsgFileName = null;
		}

		// The load restarts each time the view is created, including after recreation.
		new LoadMapEPSGTask().execute(epsgFileName);

		return view;
	}

	private class LoadMapEPSGTask extends AsyncTask<String, Void, List<EPSGWithLastPicked>> {

		@Override
		protected void onPostExecute(final List<EPSGWithLastPicked> result) {
			// With a null result neither the adapter nor the filter is set up, but onFoundEPSGs is
			// still called.
			if (result != null) {
				final EPSGListAdapter listAdapter = new EPSGListAdapter(getActivity(), result);

				listView.setAdapter(listAdapter);

				// The watcher is attached only once data exists, so text typed during the load is
				// not applied until the next edit.
				epsgFilterInput.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						listAdapter.filter(s.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}
			onFoundEPSGs();
		}

		@Override
		protected List<EPSGWithLastPicked> doInBackground(String... params) {
			EPSGFileReader epsgFileReader;
			// No parameter, or a null one, selects the default reader.
			if (params.length == 0 || params[0] == null) {
				epsgFileReader = new EPSGFileReader();
			} else {
				epsgFileReader = new EPSGFileReader(params[0]);
			}
			List<EPSGDefinition> epsgs = epsgFileReader.getEPSGDefinitionsFromAssets(getActivity());
			List<String> lastPickedCodes = EPSGLastChoicePersister.getLastPickedEPSGCodesForMap(getActivity());
			return EPSGListAdapter.prepareListWithLastPicked(epsgs, lastPickedCodes);
		}
	}

	protected static class EPSGListAdapter extends ArrayAdapter<EPSGWithLastPicked> {

		private class ViewHolder {
			public TextView epsgCode;
			public TextView epsgName;
		}

		private List<EPSGWithLastPicked> baseList;

		private final static int VIEW_RESOURCE_ID = R.layout.dialog_epsg_picker_list_item;

		public EPSGListAdapter(Context context, List<EPSGWithLastPicked> objects) {
			super(context, VIEW_RESOURCE_ID, objects);
			// ArrayAdapter works on the list it is given, and clear and addAll change it. The copy
			// keeps the full set so that every new filter starts from all items.
			baseList = new ArrayList<EPSGWithLastPicked>(objects);
		}

		/**
		 * An empty or null filter restores every item. Otherwise an item matches when its name
		 * contains the text, ignoring case, or its code starts with it. Example: "21" matches code
		 * 2180, and "merc" matches a name containing "Mercator".
		 */
		public void filter(String filter) {
			clear();
			if (filter == null || filter.isEmpty()) {
				addAll(baseList);
			} else {
				List<EPSGWithLastPicked> filtered = new ArrayList<EPSGWithLastPicked>();
				for (EPSGWithLastPicked epsg : baseList) {
					if (epsg.getEpsg().getName().toLowerCase().contains(filter.toLowerCase())
							|| epsg.getEpsg().getCode().startsWith(filter)) {
						filtered.add(epsg);
					}
				}
				addAll(filtered);
			}
		}

		/**
		 * Each last-picked code, in the stored order, moves its first matching definition to the
		 * front, flagged. The remaining definitions follow unflagged, and codes with no match are
		 * skipped. Example: definitions 4326, 2180, 3857 with picks 3857, 4326 give 3857*, 4326*,
		 * 2180. The passed list is modified; removing inside the loop is followed by break, so the
		 * iteration does not continue over the changed list.
		 */
		public static List<EPSGWithLastPicked> prepareListWithLastPicked(List<EPSGDefinition> epsgs,
				List<String> lastPickedEPSGs) {
			List<EPSGWithLastPicked> results = new ArrayList<EPSGWithLastPicked>(epsgs.size());
			if (lastPickedEPSGs != null && !lastPickedEPSGs.isEmpty()) {
				for (String lastPickedEpsg : lastPickedEPSGs) {
					for (EPSGDefinition epsgDef : epsgs) {
						if (epsgDef.getCode().equals(lastPickedEpsg)) {
							results.add(new EPSGWithLastPicked(epsgDef, true));
							epsgs.remove(epsgDef);

							break;
						}
					}
				}

			}
			for (EPSGDefinition epsgDef : epsgs) {
				results.add(new EPSGWithLastPicked(epsgDef, false));
			}
			return results;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;
			// Rows are inflated once and then reused through the holder stored in their tag.
			if (row == null) {
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				row = inflater.inflate(VIEW_RESOURCE_ID, parent, false);

				holder = new ViewHolder();
				holder.epsgCode = (TextView) row.findViewById(R.id.epsg_code);
				holder.epsgName = (TextView) row.findViewById(R.id.epsg_name);

				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			EPSGWithLastPicked epsgWithLastPicked = getItem(position);

			EPSGDefinition epsg = epsgWithLastPicked.getEpsg();

			holder.epsgCode.setText(epsg.getCode());
			holder.epsgName.setText(epsg.getName());

			// Both branches set the background, because a reused row keeps the colour of the item
			// it last showed.
			if (epsgWithLastPicked.isLastPicked()) {
				row.setBackgroundColor(getContext().getResources().getColor(R.color.last_picked_item_background));
			} else {
				row.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
			}

			return row;
		}
	}
}
