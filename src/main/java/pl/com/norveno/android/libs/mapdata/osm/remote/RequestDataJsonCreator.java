/*
 * Builds the JSON body for a data package request. It holds the target and clip-area SRS as
 * "EPSG:<code>" strings, the clip-area WKT, the app language, a fixed file name and one object per
 * requested layer. TCloudOSMPackageDownloader sends this string as its POST body.
 */
package pl.com.norveno.android.libs.mapdata.osm.remote;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.properties.AppProperties;

public class RequestDataJsonCreator {

    private static final String CLIP_AREA_TAG = "clipArea";
    private static final String CLIP_AREA_SRS_TAG = "clipAreaSrs";
    private static final String TARGET_SRS_TAG = "tSrs";
    private static final String SRS_TEMPLATE = "EPSG:%d";
    private static final String LAYERS_TAG = "layers";
    private static final String LAYER_NAME_TAG = "layer";
    /**
     * Every request asks for the same package file name.
     */
    private static final String DEFAULT_FILENAME = "tcloud_pack.zip";
    private static final String FILE_NAME_TAG = "fileName";
    private static final String LANGUAGE_TAG = "language";


    public static String prepareJson(String clipAreaWkt, int clipAreaSrid,
                                     int targetSRid, String[] layers) {
        String result = null;
        try {
            JSONObject desired = new JSONObject();
            // For example, a targetSRid of 4326 becomes "EPSG:4326".
            desired.put(TARGET_SRS_TAG, String.format(Locale.getDefault(), SRS_TEMPLATE, targetSRid));

            desired.put(CLIP_AREA_SRS_TAG, String.format(Locale.getDefault(), SRS_TEMPLATE, clipAreaSrid));
            desired.put(CLIP_AREA_TAG, clipAreaWkt);
            desired.put(LANGUAGE_TAG, AppProperties.getInstance().getLanguage());
            desired.put(FILE_NAME_TAG, DEFAULT_FILENAME);
            JSONArray jsonLayers = new JSONArray();
            // For example, layers {"roads", "rivers"} become
            // [{"layer":"roads"},{"layer":"rivers"}].
            for (String name : layers) {
                JSONObject item = new JSONObject();
                item.put(LAYER_NAME_TAG, name);
                jsonLayers.put(item);
            }
            desired.put(LAYERS_TAG, jsonLayers);
            result = desired.toString();
        } catch (JSONException e) {
        }
        // On JSONException the result stays null instead of an exception reaching the caller.
        return result;
    }
}
