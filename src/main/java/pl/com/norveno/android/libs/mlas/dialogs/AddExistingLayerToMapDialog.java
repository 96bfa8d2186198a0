/*
 * Collects the ids of the layers already on the selected map, then keeps each stored layer of the
 * requested type that is not among them, dropping vector layers whose loaded data is editable. The
 * layer names fill a multi-choice list whose ticks are mirrored into a boolean array. The positive
 * button turns the ticked positions back into layer ids and starts AddExistingMapLayersTask with
 * them and the layer type. If no layer is left, a message with only a close button is shown
 * instead.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.utils.AddExistingMapLayersTask;
import pl.com.norveno.android.libs.mlas.dialogs.utils.ExistingLayersParam;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Lists the stored layers of the type given under "layerType" that the current map does not show
 * yet (survey layers left out), and adds the checked ones to the map with AddExistingMapLayersTask.
 * The host activity must implement AddExistingMapLayersTask.AddExistingMapLayersHandler.
 */
public class AddExistingLayerToMapDialog extends DialogFragment {

	private static final String TAG = AddExistingLayerToMapDialog.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Throws ClassCastException when the host activity does not implement the handler
		// interface.
		final AddExistingMapLayersTask.AddExistingMapLayersHandler handler =
				(AddExistingMapLayersTask.AddExistingMapLayersHandler) getActivity();
		// The argument must name a LayerType constant exactly, otherwise valueOf throws.
		final Layer.LayerType layerType = Layer.LayerType.valueOf(getArguments().getString("layerType"));
		final List<Layer> layers = new ArrayList<Layer>();
		try {
			MetaDatabaseHelper helper = handler.getHelper();
			Set<Integer> inMap = new HashSet<Integer>();
			for (MapLayer mapLayer : QueryHelper.getAllMapLayersWithLayers(helper,
					AppProperties.getInstance().getSelectedMapId())) {
				inMap.add(mapLayer.getLayer().getId());
			}
			for (Layer layer : QueryHelper.getLayersByType(helper, layerType)) {
				if (inMap.contains(layer.getId())) {
					continue;
				}
				if (Layer.LayerType.VECTOR.equals(layerType)) {
					// Loads the layer data first, so getData below holds a LayerVector to check.
					QueryHelper.getLayerData(helper, layer);
					if (((LayerVector) layer.getData()).isEditable()) {
						continue;
					}
				}
				layers.add(layer);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Cannot list layers: " + e.getMessage());
			Toast.makeText(getActivity(), R.string.add_existing_layer_error, Toast.LENGTH_SHORT).show();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.add_existing_layer_title);
		if (layers.isEmpty()) {
			return builder.setMessage(R.string.add_existing_layer_none).setNegativeButton(R.string.close, null).create();
		}
		String[] names = new String[layers.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = layers.get(i).getName();
		}
		// Starts all false; the listener keeps it in step with the list, since the positive button
		// reads only this array.
		final boolean[] checked = new boolean[names.length];
		return builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		}).setPositiveButton(R.string.add_existing_layer_add, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				List<Integer> ids = new ArrayList<Integer>();
				// Position i matches layers.get(i) because the names were filled in list order;
				// for example, ticks at 0 and 2 give the ids of the first and third layers.
				for (int i = 0; i < checked.length; i++) {
					if (checked[i]) {
						ids.add(layers.get(i).getId());
					}
				}
				if (!ids.isEmpty()) {
					new AddExistingMapLayersTask(handler).execute(new ExistingLayersParam(ids, layerType));
				}
			}
		}).setNegativeButton(R.string.cancel, null).create();
	}
}
