/*
 * Builds the JSON body for a service request over a clip area, with the app language, the
 * clip-area WKT and its SRS formatted as "EPSG:<code>". JSON errors are reported as IOException.
 */
package pl.com.norveno.android.libs.mapdata.osm.remote;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.properties.AppProperties;

public class RequestServicesJsonCreator {

    public static final String CONTENT_TYPE = "application/json";

    private static final String CLIP_AREA_TAG = "clipArea";
    private static final String CLIP_AREA_SRS_TAG = "clipAreaSrs";
    private static final String SRS_TEMPLATE = "EPSG:%d";
    private static final String LANGUAGE_TAG = "language";

    public static String createRequest(String clipAreaWkt, int clipAreaSrid) throws IOException {
        JSONObject json = new JSONObject();
        try {
            json.put(LANGUAGE_TAG, AppProperties.getInstance().getLanguage());
            json.put(CLIP_AREA_TAG, clipAreaWkt);
            json.put(CLIP_AREA_SRS_TAG, String.format(Locale.getDefault(), SRS_TEMPLATE, clipAreaSrid));
        } catch (JSONException ex) {
            // Wrapping the JSONException lets callers handle a single I/O exception type for both
            // building and sending the request.
            throw new IOException(ex);
        }
        return json.toString();
    }
}
