/*
 * Shows the stored maps in a dialog list ordered by their order key, highlights and scrolls to one
 * map id, and reports the tapped map's id to the host activity before closing. The flags for the
 * add button and the selected id come from the arguments or, after recreation, from the saved
 * state, and they are read before the list is loaded because the list uses the id. Each editable
 * row has a remove button that asks for confirmation and deletes the map in a background task.
 * After a removal the list is reloaded.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.LayerRemover;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MapPickerFragment extends DialogFragment implements View.OnClickListener {

	final static boolean DEBUG = false;

	public final static String TAG = MapPickerFragment.class.getSimpleName();

	public static final String SHOW_ADD_MAP_BTN_KEY = "showAddMapBtn";
    public static final String SELECTED_MAP_ID_KEY = "selectedMapId";

	/**
	 * Assigned in onCreateView; loadMapList and onDetach both use it, so neither may run before
	 * the view exists.
	 */
	private ListView lv;

	/**
	 * Callback notified with the id of the map picked by the user.
	 */
	public interface MapPickerDialogListener {
		void onFinishMapPickerDialog(int selectedMapId);
	}

	private boolean showAddMapBtn;
	/**
	 * Picks the highlighted row and the scroll target; becomes -1 when a bundle lacks the key.
	 */
	private int selectedMapId;

	public MapPickerFragment() {
	}

    /**
     * Casts the host activity to the callback interface, so a host that does not implement it
     * fails with ClassCastException on the first tap.
     */
    private AdapterView.OnItemClickListener mapSelectionListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MapPickerDialogListener mapPickerListener = (MapPickerDialogListener) getActivity();
			Map selectedMap = (Map) parent.getItemAtPosition(position);
			mapPickerListener.onFinishMapPickerDialog(selectedMap.getId());
			dismiss();

		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.map_picker, container, false);

		lv = (ListView) view.findViewById(R.id.listView1);
		lv.setOnItemClickListener(mapSelectionListener);

		getDialog().setTitle(R.string.map_menu_mapPicker);

		// Reset before reading the bundle so that a missing bundle leaves the add button hidden.
		showAddMapBtn = false;

		// Prefer state data restored from bundle
		Bundle source = (savedInstanceState == null) ? getArguments() : savedInstanceState;

		// Both sources can be null when the fragment was created without arguments; the fields
		// then keep their current values.
		if (source != null) {
			showAddMapBtn = source.getBoolean(SHOW_ADD_MAP_BTN_KEY, false);
        	selectedMapId = source.getInt(SELECTED_MAP_ID_KEY, -1);
		}

		// Must follow the bundle read, because the adapter highlight and the scroll position both
		// compare against selectedMapId.
		loadMapList();

		// The add button is wired only when the argument asks for it and the map picker feature is
		// ENABLED; in every other case it is removed from the layout.
		if (showAddMapBtn && AppFeatures.getInstance().stateOfMapPicker().equals(AppFeatureState.ENABLED)) {
			view.findViewById(R.id.map_picker_add).setOnClickListener(this);
		} else {
			view.findViewById(R.id.map_picker_add).setVisibility(View.GONE);
		}

		view.findViewById(R.id.map_picker_close).setOnClickListener(this);

        if (isProjectNameVisible()) {
            view.findViewById(R.id.map_picker_projectBar).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.map_picker_projectText)).setText(String.format(Locale.ENGLISH, getString(R.string.map_menu_mapPicker_project_name), AppProperties.getInstance().getCurrentProjectName()));
        }

		return view;
	}

	/**
	 * Subclasses return true to show the project bar with the current project name.
	 */
	protected boolean isProjectNameVisible() {
		return false;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored so that onCreateView prefers these values over the original arguments after
        // recreation.
        outState.putBoolean(SHOW_ADD_MAP_BTN_KEY, showAddMapBtn);
        outState.putInt(SELECTED_MAP_ID_KEY, selectedMapId);
        super.onSaveInstanceState(outState);
    }

    @Override
	public void onDetach() {
		lv.setAdapter(null);
		super.onDetach();
	}

	/**
	 * Needs an MLasMainActivity host whose helper supplies the DAO; with no activity or a null
	 * helper it returns without touching the list. An SQLException is only logged, and the
	 * previous adapter stays in place.
	 */
	private void loadMapList() {
		try {
			if (getActivity() != null) {
				try {
					MLasMainActivity activity = (MLasMainActivity) getActivity();
					if (activity.getHelper() != null) {
						Dao<Map, Integer> mapDao = activity.getHelper().getDaoFor(Map.class);
						List<Map> maps = mapDao.queryBuilder().orderBy("order_key", true).query();

						MapsAdapter mapAdapter = new MapsAdapter(getActivity(), maps);
						lv.setAdapter(mapAdapter);

						// Scroll list to selected map
						int selectedMap = -1;
						// Linear search for the row holding selectedMapId; e.g. ids [7, 3, 9] with
						// selectedMapId 3 give index 1 and setSelection(1). With no match the
						// index stays -1 and the list keeps its scroll position.
						for (int i = 0; i < maps.size(); i++) {
							if (maps.get(i).getId() == selectedMapId) {
								selectedMap = i;
								break;
							}
						}

						if (selectedMap != -1) {
							lv.setSelection(selectedMap);
						}
					}

				} catch (ClassCastException ignore) {
					// Turns the failed cast into a clearer error about the required host type.
					throw new IllegalStateException("MapPicker must be attached to MLasMainActivity");
				}
			}
		} catch (SQLException se) {
			Log.e(TAG, "Cannot load map list: " + se.getMessage());
		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.map_picker_close) {
			dismiss();
        } else if (v.getId() == R.id.map_picker_add) {
			addNewMap();
		}
	}

	/**
	 * CHANGE_MAP_LAYER_CONFIG_REQUEST goes through the activity, so the result arrives in the
	 * activity's onActivityResult, not in this fragment.
	 */
	protected void addNewMap() {
		// The extra tells the config activity to create a new map. The picker closes right after
		// the launch.
		Intent newMapConfig = new Intent(MapPickerFragment.this.getActivity(), MapLayerConfigActivity.class);
		newMapConfig.putExtra("newMapRequest", true);
		getActivity().startActivityForResult(newMapConfig, MLasMainActivity.CHANGE_MAP_LAYER_CONFIG_REQUEST);
		dismiss();
	}

    public static class ViewHolder {
		public TextView title;
		public TextView description;
		public ImageButton removeBtn;
	}

	/**
	 * Adds the queried maps to the adapter's own list and binds each row through a tagged
	 * ViewHolder.
	 */
	private class MapsAdapter extends ArrayAdapter<Map> {
		public MapsAdapter(Context context, List<Map> objects) {
			super(context, R.layout.list_item_map);
			addAll(objects);
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
            Drawable drawable = null;
			// Inflates and tags a holder only for fresh rows; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_map, parent, false);
				holder.title = (TextView) convertView.findViewById(R.id.item_title);
				holder.description = (TextView) convertView.findViewById(R.id.item_description);
				holder.removeBtn = (ImageButton) convertView.findViewById(R.id.remove);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Map map = getItem(position);
			holder.title.setText(map.getName());
			// Visibility is set in both branches because a recycled row may still carry the state
			// of the map it showed before.
			if (StringUtils.isNullOrEmpty(map.getDescription())) {
				holder.description.setVisibility(View.GONE);
			} else {
				holder.description.setVisibility(View.VISIBLE);
				holder.description.setText(map.getDescription());
			}

            // Clears the background for rows that are not selected, so a recycled row does not
            // keep an old highlight; the drawable passed on older platforms is always null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                convertView.setBackground(map.getId() == selectedMapId ? getResources()
                        .getDrawable(R.drawable.selected_background_colordrawable) : null);
            } else {
                convertView.setBackgroundDrawable(map.getId() == selectedMapId ? getResources()
                        .getDrawable(R.drawable.selected_background_colordrawable) : drawable);
            }

			// A remove button appears only for alterable maps while the map picker feature is
			// ENABLED. Making it non-focusable lets the row still deliver item clicks, and a new
			// listener binds the map the row now shows.
			if (map.isAlterable() && AppFeatures.getInstance().stateOfMapPicker().equals(AppFeatureState.ENABLED)) {
				holder.removeBtn.setVisibility(View.VISIBLE);
				holder.removeBtn.setFocusable(false);
				holder.removeBtn.setOnClickListener(new MapRemoverListener(map));
			} else
				holder.removeBtn.setVisibility(View.GONE);

			return convertView;
		}
	}

	private class MapRemoverListener implements View.OnClickListener {
		private Map map;

		public MapRemoverListener(Map map) {
			this.map = map;
		}

		@Override
		public void onClick(View arg0) {
			// Removing the map currently selected in AppProperties is refused with a toast, and no
			// dialog is shown.
			if (map.getId().equals(AppProperties.getInstance().getSelectedMapId())) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.map_remove_current), Toast.LENGTH_SHORT).show();
				return;
			}
			String removeMapMsgTemplate = getString(R.string.map_remove_message);
			// The map name fills the template, and the message is rendered as HTML.
			String removeMapMsg = String.format(Locale.ENGLISH, removeMapMsgTemplate, map.getName());

			new AlertDialog.Builder(getActivity())
					.setTitle(getActivity().getString(R.string.map_remove_title))
					.setMessage(Html.fromHtml(removeMapMsg))
					.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The progress dialog is a fragment, so it is shown here on the UI thread.
							ProgressInfoDialogFragment.showDialog(getActivity(), String.format(Locale.getDefault(),
									getString(R.string.removing_map), map.getName()));
							new RemoveMapTask().execute(map);
						}
					})
					.setNegativeButton(R.string.cancel, null).show();

		}

	}

	/**
	 * Deletes one map off the UI thread with the screen orientation locked. A failure only sets
	 * removeFailed, which onPostExecute reports on the UI thread before it hides the progress
	 * dialog, reloads the list and unlocks the orientation.
	 */
	private class RemoveMapTask extends AsyncTask<Map, Void, Void> {
		private boolean removeFailed;

		@Override
		protected Void doInBackground(Map... maps) {
			ScreenOrientationHelper.lockScreenOrientation(getActivity());

			LayerRemover layerRemover = new LayerRemover();

			try {
				layerRemover.removeMap(((MLasMainActivity) getActivity()).getHelper(), maps[0]);
			} catch (SQLException e) {
				removeFailed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ProgressInfoDialogFragment.hideDialog(getActivity());
			if (removeFailed) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.error_removing_map), Toast.LENGTH_SHORT).show();
			}
			loadMapList();
			ScreenOrientationHelper.unlockScreenOrientation(getActivity());
		}
	}
}
