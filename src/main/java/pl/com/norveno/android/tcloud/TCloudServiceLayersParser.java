/*
 * Turns a JSON layer listing into a TCloudServiceLayersResponse that holds the base package size
 * and one layer object per array entry. Every entry must carry the layer, name, description and
 * size keys. Entries that also carry both features_count and type become vector layers, with the
 * type converted by LayerVectorType.fromGeneralLayerType; the rest become plain layers. Any
 * required key that is missing or has the wrong type makes org.json throw JSONException out of
 * parseServiceResponse, and no partial result is returned.
 */
package pl.com.norveno.android.tcloud;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;

public class TCloudServiceLayersParser {
	
	private static final String BASE_SIZE_TAG = "basePackageSize";
	private static final String LAYERS_TAG = "layers";
	private static final String LAYER_TCLOUD_NAME_TAG = "layer";
	private static final String LAYER_NAME_TAG = "name";
	private static final String LAYER_DESCRIPTION_TAG = "description";
	private static final String LAYER_SIZE_TAG = "size";
	private static final String LAYER_TYPE_TAG = "type";
	private static final String LAYER_FEATURES_COUNT_TAG = "features_count";

	public TCloudServiceLayersResponse parseServiceResponse(JSONObject responseObject) throws JSONException {	
		long baseSize = responseObject.getLong(BASE_SIZE_TAG);
		JSONArray layersArrayObject = responseObject.getJSONArray(LAYERS_TAG);
		// Sized to the array length, because each entry adds exactly one layer.
		List<TCloudServiceLayer> serviceLayerList = new ArrayList<>(layersArrayObject.length());
		for (int i = 0; i < layersArrayObject.length(); i++) {
			JSONObject layerObject = layersArrayObject.getJSONObject(i);
			String layerTCloudName = layerObject.getString(LAYER_TCLOUD_NAME_TAG);
			String layerName = layerObject.getString(LAYER_NAME_TAG);
			String layerDescription = layerObject.getString(LAYER_DESCRIPTION_TAG);
			Long layerSize = layerObject.getLong(LAYER_SIZE_TAG);

			/* Vector layer */
			if (layerObject.has(LAYER_FEATURES_COUNT_TAG) && layerObject.has(LAYER_TYPE_TAG)) {
				int featuresCount = layerObject.getInt(LAYER_FEATURES_COUNT_TAG);
				String layerType = layerObject.getString(LAYER_TYPE_TAG);
				LayerVector.LayerVectorType vectorType = LayerVector.LayerVectorType.fromGeneralLayerType(layerType);
				serviceLayerList.add(
						new TCloudVectorServiceLayer(layerTCloudName, layerName, layerDescription, layerSize, vectorType, featuresCount));
			} else {
				serviceLayerList.add(
						new TCloudServiceLayer(layerTCloudName, layerName, layerDescription, layerSize));
			}
		}
		return new TCloudServiceLayersResponse(serviceLayerList, baseSize);
	}
}
