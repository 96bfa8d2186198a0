/*
 * Turns a shared map link that carries a coordinate pair into a numbered go-to point on the map.
 * handleSharedData is the entry point: it accepts only ACTION_VIEW intents whose URI passes the
 * host check and whose whole query matches GOTO_POINT_QUERY_PATTERN, then splits the "q" value
 * into an optional description and a "lat,lon" pair. parsePointCoords builds the JTS point, and
 * addPoint hands the rest to a Runnable given to MapComponent.runOnInitializedMap, which registers
 * the point with GotoObjectMapComponent and then moves the view to it.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.util.regex.Pattern;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class SharedGotoPointHandler {
    private static final String TAG = SharedGotoPointHandler.class.getSimpleName();
    private static final String GOTO_POINT_HOST_URL = "maps.google.com";
    private static final Pattern GOTO_POINT_QUERY_PATTERN = Pattern.compile("q=(.+@)?[\\d\\.]+,[\\d\\.]+",
            Pattern.UNICODE_CASE);

    /**
     * Returns null when the text does not split into exactly two parts or either part is not a
     * number; callers treat null as "no location".
     */
    private static Point parsePointCoords(String pointCoords) {
        Point result = null;
        String numbers[] = pointCoords.split(",");
        if (numbers.length == 2) {
            GeometryFactory f = new GeometryFactory();
            try {
                // Input order is "lat,lon" but a JTS Coordinate takes (x, y), so the two are
                // swapped: "52.2,21.0" becomes x=21.0, y=52.2.
                result = f.createPoint(new Coordinate(Double.valueOf(numbers[1]), Double.valueOf(numbers[0])));
            } catch (NumberFormatException e) {
                Log.e(TAG, "Cannot parse coordinates - not a valid number");
            }
        }

        return result;
    }

    private static void addPoint(final Point point, final String description) {
        MapComponent.getInstance().runOnInitializedMap(new Runnable() {
            private void zoomToNewPoint() {
                int mapSrid = AppProperties.getInstance().getSelectedMapCrs();
                if (mapSrid != SpatialReferenceSystem.WGS84.srid) {
                    SRSTransformation gotoPointTransformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid,
                            mapSrid);
                    // The WGS84 point is copied into a MapPoint because SRSTransformation works on
                    // MapPoint, not on JTS geometry.
                    MapPoint gotoPoint = new MapPoint(point.getCoordinate().x, point.getCoordinate().y);
                    MapPoint gotoPointInMapSrid = gotoPointTransformation.transform(gotoPoint);

                    MapComponent mapComponent = MapComponent.getInstance();
                    mapComponent.setMapCenter(gotoPointInMapSrid);
                    int scaleOffsetForMaxZoom = mapComponent.getMapViewSettings()
                            .getScaleIndexOffsetForOneKilometerExtent();
                    // The settings offset is added to the current scale index, not used as an
                    // absolute index.
                    mapComponent.setScaleIndex(mapComponent.getScaleIndex() + scaleOffsetForMaxZoom);
                }
            }

            @Override
            public void run() {
                MapComponent mapComponent = MapComponent.getInstance();
                GotoObjectMapComponent gotoPointMapComponent = mapComponent.getMapViewComponents().getComponent(
                        GotoObjectMapComponent.class);
                // When the component reports that it cannot take another object, nothing is added
                // and the view is not moved.
                if (gotoPointMapComponent.checkIfNewObjectCanBeAdded()) {
                    // The new number is one above the highest existing number, so it is 1 when no
                    // points exist yet.
                    int newPointNo = gotoPointMapComponent.getMaxObjectNumber() + 1;
                    String pointDesc;
                    if (description == null) {
                        // Without a description, a label is built from a format resource and the
                        // point number, e.g. point 3 gets the format filled in with 3.
                        String descFormat = mapComponent.getAppContext().getString(R.string.goto_point_description_format);
                        pointDesc = String.format(descFormat, newPointNo);
                    } else {
                        pointDesc = description;
                    }
                    // The SRID is set before handing the point over, marking its coordinates as
                    // WGS84 longitude and latitude.
                    point.setSRID(SpatialReferenceSystem.WGS84.srid);
                    gotoPointMapComponent.addGotoPoint(point, pointDesc, newPointNo, true);
                    zoomToNewPoint();
                }
            }
        });
    }

    /**
     * Returns true only when a point was parsed and queued for adding; the map update happens
     * later, inside the Runnable, so true does not mean the point is already visible. Null
     * intents, other actions and URIs without data all return false.
     */
    public static boolean handleSharedData(Context context, Intent intent) {
        boolean handled = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                String description = null;
                Point point = null;

                Uri uri = intent.getData();
                if (uri != null) {
                    if (uri.getHost() != null && uri.getQuery() != null
                            && GOTO_POINT_HOST_URL.matches(uri.getHost())
                            && GOTO_POINT_QUERY_PATTERN.matcher(uri.getQuery()).matches()) {

                        String query = uri.getQueryParameter("q");
                        if (TextUtils.isEmpty(query)) {
                            Log.w(TAG, "Empty query param 'q', ignoring URI");
                        } else {

                            String locationStrings[] = query.split("@");
                            if (locationStrings.length == 1 || locationStrings.length == 2) {
                                if (locationStrings.length > 1) {
                                    description = locationStrings[0];
                                    point = parsePointCoords(locationStrings[1]);
                                } else {
                                    point = parsePointCoords(locationStrings[0]);
                                }

                                if (point != null) {
                                    addPoint(point, description);
                                    handled = true;
                                } else {
                                    Log.w(TAG, "Could not parse location from query: " + query);
                                }
                            } else {
                                Log.w(TAG, "Invalid GoTo param: " + query);
                            }
                        }
                    } else {
                        Log.w(TAG, "Invalid URI pattern, host:" + uri.getHost() + " query: " + uri.getQuery());
                    }
                }
            }
        }

        return handled;
    }

}
