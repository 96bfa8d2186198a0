/*
 * Builds the JSON body that asks which layers are available in a clip area: the app language, the
 * clip-area WKT and its SRS as "EPSG:<code>". Any JSONException propagates to the caller.
 */
package pl.com.norveno.android.libs.mapdata.osm.remote;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.properties.AppProperties;

public class RequestLayersJsonCreator {
	private static final String CLIP_AREA_TAG = "clipArea";
	private static final String CLIP_AREA_SRS_TAG = "clipAreaSrs";
	private static final String LANGUAGE_TAG = "language";
	private static final String SRS_TEMPLATE = "EPSG:%d";

	/**
	 * Also used by TCloudOSMPackageDownloader for its Content-Type header.
	 */
	public static final String CONTENT_TYPE = "application/json";

	public static String createRequest(String wktGeometry, int srs) throws JSONException{
		JSONObject json = new JSONObject();
		json.put(LANGUAGE_TAG, AppProperties.getInstance().getLanguage());
		json.put(CLIP_AREA_TAG, wktGeometry);
		json.put(CLIP_AREA_SRS_TAG, String.format(Locale.getDefault(), SRS_TEMPLATE, srs));
		return json.toString();
	}

}
