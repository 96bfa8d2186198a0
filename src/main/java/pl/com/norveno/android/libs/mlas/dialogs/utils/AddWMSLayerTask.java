/*
 * Creates a WMS layer for the current map in the background. It saves a LayerWms row from the
 * chosen server, the selected layer names and the selected map's CRS, then its matching Layer,
 * then a MapLayer at full opacity with order key 1. doInBackground returns the map layer id, or
 * null when there was not exactly one param or an SQLException occurred. onPostExecute hides
 * progress, then shows a failure toast or calls activity.onLayerAdded.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Layer.LayerType;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AddWMSActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

public class AddWMSLayerTask extends AsyncTask<WMSLayerParams, Void, Integer> {

	private static final String TAG = AddWMSLayerTask.class.getSimpleName();
	private final AddWMSActivity activity;

	public AddWMSLayerTask(AddWMSActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(WMSLayerParams... params) {
		Integer id = null;

		// Exactly one WMSLayerParams is required; otherwise null is returned and the failure toast
		// appears.
		if (params != null && params.length == 1) {
			activity.showProgress(activity.getString(R.string.add_layer_progress));

			WMSLayerParams wmsParams = params[0];
			LayerWms layerWms = new LayerWms();
			layerWms.setWmsServer(wmsParams.getWmsServer());
			layerWms.setLayerList(wmsParams.getSelectedLayers());
			try {
				layerWms.setCrs(AppProperties.getInstance().getSelectedMapCrs());
				activity.getHelper().getDaoFor(LayerWms.class).create(layerWms);

				// createCorespondingLayer receives the already saved LayerWms and the user-given
				// name.
				Layer layer = layerWms.createCorespondingLayer(activity.getHelper(), wmsParams.getLayerName());

				Map currentMap = QueryHelper.getCurrentMap(activity.getHelper());

				MapLayer mapLayer = new MapLayer();
				mapLayer.setMap(currentMap);
				mapLayer.setLayer(layer);
				mapLayer.setName(layer.getName());
				mapLayer.setOpacity(100);
				QueryHelper.prepareFirstOrderKey(activity.getHelper(), AppProperties.getInstance().getSelectedMapId(),
						LayerType.WMS.toString());
				mapLayer.setOrderKey(1);

				activity.getHelper().getDaoFor(MapLayer.class).create(mapLayer);
				// Read after create, so a non-null id marks success for onPostExecute.
				id = mapLayer.getId();
			} catch (SQLException e) {
				e.printStackTrace();
				Log.e(TAG, "Cannot save LayerWms: " + e.getMessage());
			}

		}

		return id;
	}

	@Override
	protected void onPostExecute(Integer id) {
		activity.hideProgress();
		if (id == null) {
			Toast.makeText(activity, R.string.wms_layer_save_failed, Toast.LENGTH_SHORT).show();
		} else {
			activity.onLayerAdded();
		}
	}
}
