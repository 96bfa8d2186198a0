/*
 * Adds already stored layers to the current map as new map-layer rows, off the UI thread.
 * doInBackground locks screen orientation and reads one ExistingLayersParam. It sends every id
 * either to createNonVectorMapLayer (WMS and raster, full opacity) or to createVectorMapLayer,
 * which also chooses a style. Both build on prepareCommonMapLayer for the layer link, name, map
 * and order key. onPostExecute hides progress and unlocks orientation, and passes the layer type
 * string to the handler only when the work ended without an SQLException.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Layer.LayerType;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.DxfImporter;
import pl.com.norveno.android.sld.SldHelper;

public class AddExistingMapLayersTask extends AsyncTask<ExistingLayersParam, Void, String> {

	private static final String TAG = AddExistingMapLayersTask.class.getSimpleName();
	/**
	 * Supplies context, database helper and UI callbacks, and is used both from the background
	 * method and from onPostExecute.
	 */
	private final AddExistingMapLayersHandler handler;

	public AddExistingMapLayersTask(AddExistingMapLayersHandler handler) {
		super();
		this.handler = handler;
	}

	@Override
	protected String doInBackground(ExistingLayersParam... params) {
		String result = null;

		// Locked here and released in onPostExecute, which runs whether or not the work succeeded.
		ScreenOrientationHelper.lockScreenOrientation(handler.getContext());

		// A call with zero or several params skips all work and returns null, so the handler is
		// not notified.
		if (params != null && params.length == 1) {
			ExistingLayersParam layersParam = params[0];

			handler.showProgress(handler.getContext().getString(R.string.add_existing_progress));

			// Data table names that mark forest-number layers; a vector layer whose table is in
			// this list first tries the default style named by defaultForestNumLayerStyle.
			final String[] forestNumLayersArray = handler.getContext().getResources()
					.getStringArray(R.array.forest_num_layers);
			final String defaultForestNumLayerStyle = handler.getContext().getString(
					R.string.forest_num_layer_default_style);
			final List<String> forestNumLayers = Arrays.asList(forestNumLayersArray);

			MetaDatabaseHelper dbHelper = handler.getHelper();
			try {
				Map currentMap = QueryHelper.getCurrentMap(dbHelper);

				if (LayerType.WMS.equals(layersParam.getLayerType())) {
					for (Integer layerId : layersParam.getLayerIds()) {
						createNonVectorMapLayer(layerId, layersParam.getLayerType(), currentMap, dbHelper);
					}
				} else if (LayerType.RASTER.equals(layersParam.getLayerType())) {
					for (Integer layerId : layersParam.getLayerIds()) {
						createNonVectorMapLayer(layerId, layersParam.getLayerType(), currentMap, dbHelper);
					}
				} else if (LayerType.VECTOR.equals(layersParam.getLayerType())) {
					for (Integer layerId : layersParam.getLayerIds()) {
						createVectorMapLayer(layerId, layersParam.getLayerType(), forestNumLayers,
								defaultForestNumLayerStyle, currentMap, dbHelper);
					}
				}
			} catch (SQLException e) {
				Log.e(TAG, e.getMessage());
				// The first SQLException stops the loop over ids, and null tells onPostExecute to
				// skip the callback.
				return null;
			}
			result = layersParam.getLayerType().toString();
		}
		return result;
	}

	private MapLayer prepareCommonMapLayer(final Integer layerId, final LayerType layerType, final Map currentMap,
			MetaDatabaseHelper dbHelper) throws SQLException {
		Layer layer = dbHelper.getDaoFor(Layer.class).queryForId(layerId);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(layer);
		mapLayer.setName(layer.getName());
		mapLayer.setMap(currentMap);

		QueryHelper.prepareFirstOrderKey(dbHelper, AppProperties.getInstance().getSelectedMapId(), layerType.toString());

		// Every new row gets order key 1, set after prepareFirstOrderKey runs for the selected map
		// id and this layer type; with several ids, each one is given key 1 in turn.
		mapLayer.setOrderKey(1);
		return mapLayer;
	}

	private void createNonVectorMapLayer(final Integer layerId, final LayerType layerType, final Map currentMap,
			MetaDatabaseHelper dbHelper) throws SQLException {
		MapLayer mapLayer = prepareCommonMapLayer(layerId, layerType, currentMap, dbHelper);
		mapLayer.setOpacity(100);
		dbHelper.getDaoFor(MapLayer.class).create(mapLayer);
	}

	private void createVectorMapLayer(final Integer layerId, final LayerType layerType,
			final List<String> forestNumLayers, final String defaultForestNumLayerStyle, final Map currentMap,
			final MetaDatabaseHelper dbHelper) throws SQLException {
		MapLayer mapLayer = prepareCommonMapLayer(layerId, layerType, currentMap, dbHelper);

		QueryHelper.getLayerData(dbHelper, mapLayer.getLayer());
		// The cast assumes that ids passed with the VECTOR type refer to layers whose data is a
		// LayerVector.
		LayerVector layerVector = (LayerVector) mapLayer.getLayer().getData();

		// Style sources are tried in order: forest-number default, DXF text style, DXF random
		// style; any branch that yields null falls through to prepareRandomLayerStyle.
		Style style = null;
		if (forestNumLayers.contains(layerVector.getDataTableName())) {
			style = prepareForestNumLayerStyle(mapLayer.getLayer().getName(), defaultForestNumLayerStyle, dbHelper);
		} else if (DxfImporter.isLayerDxfTextLayer(layerVector)) {
			style = DxfImporter.getDxfTextLayerStyle(handler.getContext(), dbHelper);
		} else if (DxfImporter.isLayerDxf(layerVector)) {
			style = DxfImporter.getRandomLayerStyle(handler.getContext(), dbHelper, layerVector,
					mapLayer.getLayer().getName());

		}
		if (style == null) {
			style = prepareRandomLayerStyle(layerId, layerVector.getType(), dbHelper);
		}

		mapLayer.setStyle(style);
		dbHelper.getDaoFor(MapLayer.class).create(mapLayer);
	}

	/**
	 * Looks up the DefaultStyle whose layer_name equals the layer's name and whose description
	 * equals the configured default; a match is copied into a new Style row so the map layer gets
	 * its own style, and no match returns null.
	 */
	private Style prepareForestNumLayerStyle(String layerName, String layerDesc, MetaDatabaseHelper dbHelper)
			throws SQLException {
		final DefaultStyle forestNumLayerStyle = dbHelper.getDaoFor(DefaultStyle.class).queryBuilder()
				.where().eq("layer_name", layerName)
				.and()
				.eq("description", layerDesc)
				.queryForFirst();
		Style style = null;
		if (forestNumLayerStyle != null) {
			style = new Style();
			style.setName(forestNumLayerStyle.getName());
			style.setSldXml(forestNumLayerStyle.getSldXml());

			dbHelper.getDaoFor(Style.class).create(style);
		}
		return style;
	}

	private Style prepareRandomLayerStyle(Integer layerId, String layerVectorType, MetaDatabaseHelper dbHelper)
			throws SQLException {
		// Newest map layer (highest id) that already points to the same layer; the one being added
		// is not saved yet, so it cannot match itself.
		MapLayer similarMapLayer = dbHelper.getDaoFor(MapLayer.class).queryBuilder().orderBy("id", false).where()
				.eq("layer_id", layerId).queryForFirst();

		Style style;
		// Copying name and SLD into a fresh row keeps two map layers of one layer from sharing a
		// Style record.
		if (similarMapLayer != null) {
			Log.d(TAG, "Copying style from existing layer");
			Style similarLayerStyle = similarMapLayer.getStyle();
			style = new Style();
			style.setName(similarLayerStyle.getName());
			style.setSldXml(similarLayerStyle.getSldXml());
			dbHelper.getDaoFor(Style.class).create(style);
		} else {
			Log.d(TAG, "No similar existing layer found, generating a new style");
			// With no earlier map layer to copy from, a simple style is generated from the vector
			// type string.
			LayerVector.LayerVectorType type = LayerVector.LayerVectorType.fromGeneralLayerType(layerVectorType);
			try {
				style = SldHelper.createSimpleStyleForLayer(type, dbHelper);
			} catch (IOException e) {
				Log.e(TAG, "Unable to generate style: " + e.getMessage());
				// Wrapped as an SQLException so the single catch in doInBackground aborts the
				// task.
				throw new SQLException(e);
			}
		}
		return style;
	}

	@Override
	protected void onPostExecute(String result) {
		// Progress and orientation are restored before the callback, even when result is null.
		handler.hideProgress();
		ScreenOrientationHelper.unlockScreenOrientation(handler.getContext());
		if (result != null)
			handler.onLayerListUpdated(result);
	}

	/**
	 * Implemented by the caller; getContext must return the Activity used for strings, resources
	 * and orientation locking.
	 */
	public interface AddExistingMapLayersHandler {
		void hideProgress();

		void showProgress(String message);

		void onLayerListUpdated(String layerType);

		Activity getContext();

		MetaDatabaseHelper getHelper();
	}
}
