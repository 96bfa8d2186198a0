/*
 * Base for list fragments hosted by MLasMainActivity. onAttach stores the host activity, and
 * onActivityResult acts on the results of the activities started for measurement layer editing,
 * adding layers, the attribute table and one further request code. Subclasses supply
 * setSelectedLayerId and loadLayers. reloadMap and the result handling work through the stored
 * activity, so both need onAttach to have run first.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.Toast;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.MLasExtendedMainActivity;

public abstract class BaseMeasurementListFragment extends Fragment {

	protected static final String TAG = BaseMeasurementListFragment.class.getSimpleName();

	protected MLasMainActivity activity;

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);

		try {
			// Every later use of activity relies on this cast. A host of any other type turns the
			// ClassCastException into an IllegalStateException that names this fragment.
			activity = (MLasMainActivity) act;
		} catch (ClassCastException e) {
			throw new IllegalStateException(TAG + " must be attached to MLasMainActivity or subclass");
		}
	}

	protected static final int MEASURE_LAYER_EDITOR_REQUEST = 0x01c8;
	public static final int ADD_LAYER_REQUEST = 0x1092;

	public abstract void setSelectedLayerId(Integer selectedLayerId);

	public abstract void loadLayers();

	protected void reloadMap() {
		activity.reloadTopLayers();
	}

	/**
	 * Wywoływane po zmianie ustawień mapy np. listy warstw po wyjściu z listy
	 * warstw, ustawień stylu itp.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Editing a measurement layer and adding a layer lead to the same full reload of the map
		// configuration, and only when the child activity returned RESULT_OK.
		if (requestCode == MEASURE_LAYER_EDITOR_REQUEST || requestCode == ADD_LAYER_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				activity.loadMapConfiguration();
			}

		} else if (requestCode == MLasMainActivity.ATTRIBUTE_TABLE_ACTIVITY_REQUEST) {
			if (resultCode == MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT) {
				try {
					// The target extent comes from the zoomExtent extra. After zooming, the host
					// is cast to MLasExtendedMainActivity to toggle its drawer. An
					// InvalidExtentException skips the toggle and shows a short toast instead.
					activity.getMapComponent().zoomToExtent((MapExtent) data.getParcelableExtra("zoomExtent"));
					((MLasExtendedMainActivity) activity).toggleDrawer();
				} catch (InvalidExtentException e) {
					Toast.makeText(getActivity(), getString(R.string.invalid_extent), Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == 848235) {
			if (resultCode == Activity.RESULT_OK) {
				// Unlike the branches above, this one reloads only the top layers, not the whole
				// map configuration.
				this.reloadMap();
			}
		}
	}

}
