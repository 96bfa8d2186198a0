/*
 * Static helpers that the survey tool calls around a measurement: checking that a measured shape
 * still fits a reference system before switching to it, choosing layer icons, keeping the device
 * awake, moving the map view to the measurement and saving it. Coordinates arrive as a JTS
 * coordinate list. The save path reprojects them when needed, turns them into a multi geometry via
 * SurveyGeometryHelper and hands that to the AML database. The navigation helpers chain together:
 * moveToRecentSurvey zooms to the extent and then scrolls so the last vertex sits at the screen
 * center. No state is kept between calls apart from a constant wake lock tag.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyDialogs;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.NavigationMapTool;
import pl.com.norveno.android.mapview.maptools.ScrollScreenTool;

public class SurveyToolHelper {
    /**
     * Tag passed to every wake lock this class creates; it reads "SurveyToolHelperWakeLock".
     */
    private static final String WAKE_LOCK_TAG = SurveyToolHelper.class.getSimpleName() + "WakeLock";

    /**
     * Checks whether the measured geometry (or the map center when nothing is measured)
     * fits the new reference system. Shows a dialog when it doesn't.
     *
     * @return true when the reference system can be changed
     */
    public static boolean isSridChangeSafe(Context context, Coordinate mapCenter, List<Coordinate> measuredCoordinates, int coordinatesSrid, int newSrid) {
        // Starts as allowed. Each failing branch shows its own dialog before clearing it, so the
        // caller only has to act on the returned flag.
        boolean result = true;

        // With nothing measured there is no shape to test, so the current map center is tested
        // against the transfer from the old system to the new one instead.
        if (measuredCoordinates.size() == 0) {
            if (!ReferenceSystemCompatibility.isCenterTransfer(mapCenter, coordinatesSrid, newSrid)) {
                // The localized message is a format string that takes the target SRID. The English
                // locale keeps the number formatting fixed.
                String errorMessage = String.format(
                        Locale.ENGLISH,
                        context.getString(R.string.layermeasurementtool_can_not_change_map_without_measurement),
                        newSrid);
                SurveyDialogs.showGeometryOutOfSridBoundsDialog(context, errorMessage);
                result = false;
            }
        } else {
            // The factory is tagged with the source SRID, so the built shape carries the system
            // its coordinates are in.
            GeometryFactory gf = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), coordinatesSrid);
            Geometry geometryToSave;
            // The shape follows the vertex count: one vertex gives a point, two give a line, and
            // three or more give a polygon.
            if (measuredCoordinates.size() == 1) {
                geometryToSave = gf.createPoint(measuredCoordinates.get(0));
            } else if (measuredCoordinates.size() == 2) {
                geometryToSave = gf.createLineString(new Coordinate[]{measuredCoordinates.get(0), measuredCoordinates.get(1)});
            } else {
                LinearRing linearRing;
                // A JTS polygon needs a closed ring, so when the first and last vertices differ
                // the first one is appended; for example, A,B,C becomes A,B,C,A. JTS
                // Coordinate.equals compares only x and y.
                if (!measuredCoordinates.get(0).equals(measuredCoordinates.get(measuredCoordinates.size() - 1))) {
                    Coordinate[] closedCoords = new Coordinate[measuredCoordinates.size() + 1];
                    System.arraycopy(measuredCoordinates.toArray(new Coordinate[measuredCoordinates.size()]), 0, closedCoords, 0, measuredCoordinates.size());
                    closedCoords[closedCoords.length - 1] = measuredCoordinates.get(0);
                    linearRing = gf.createLinearRing(closedCoords);
                } else linearRing = gf.createLinearRing(measuredCoordinates.toArray(new Coordinate[measuredCoordinates.size()]));

                geometryToSave = gf.createPolygon(linearRing);
            }

            geometryToSave.setSRID(coordinatesSrid);
            // The whole measured shape, not just the map center, is tested against the new system.
            if (!ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(geometryToSave, newSrid)) {
                String errorMessage = String.format(
                        Locale.ENGLISH,
                        context.getString(R.string.layermeasurementtool_can_not_change_map_with_measurement),
                        newSrid);
                SurveyDialogs.showGeometryOutOfSridBoundsDialog(context, errorMessage);
                result = false;
            }
        }
        return result;
    }

    /**
     * Maps a layer geometry type name to its icon resource. Unknown types are logged and yield -1,
     * which is not a resource id.
     */
    public static int getImgResForGeomType(String geometryTypeStr) {
        int imgRes;
        LayerVector.LayerVectorType geometryType = LayerVector.LayerVectorType.fromGeneralLayerType(geometryTypeStr);
        switch (geometryType) {
            case POINT:
                imgRes = R.drawable.ic_layer_point;
                break;
            case LINE:
                imgRes = R.drawable.ic_layer_line;
                break;
            case POLYGON:
                imgRes = R.drawable.ic_layer_polygon;
                break;
            default:
                Log.e(SurveyToolHelper.class.getSimpleName(), "Unknown geometry type: " + geometryTypeStr.toString());
                imgRes = -1;
        }
        return imgRes;
    }


    /**
     * Returns true as soon as one attribute has a visible type. An empty list, or one holding only
     * hidden types, gives false.
     */
    public static boolean hasEditableAttributes(List<LayerAttributeValue> attributes) {
        for (LayerAttributeValue attribute : attributes) {
            if (attribute.getAttrType().visible) {
                return true;
            }
        }
        return false;
    }


    /**
     * Turns keep-awake on or off: the CPU through a partial wake lock and the screen through the
     * window's keep-screen-on flag. When the context is not an Activity nothing happens and null
     * is returned. A new lock is created only when none is passed in, and that new lock is what
     * gets returned. A caller keeps it and passes it back when disabling, which releases it and
     * returns null.
     */
    public static PowerManager.WakeLock setWakeLock(Context context, PowerManager.WakeLock oldWakeLock, boolean enabled) {
        PowerManager.WakeLock newWakeLock = null;
        Activity activity;

        if (context != null && context instanceof Activity) {
            activity = (Activity) context;
            if (oldWakeLock == null) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                newWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
            }
            if (enabled) {
                newWakeLock.acquire();
            } else {
                if (oldWakeLock != null) {
                    oldWakeLock.release();
                }
            }
            // The screen flag is set or cleared on every call made with an Activity, independent
            // of the lock handling above.
            if (enabled) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        return newWakeLock;
    }

    /**
     * An invalid extent is only printed, and the map stays where it was.
     */
    public static void zoomToGeometry(MapViewBase mapView, List<Coordinate> measuredCoordinates) {
        try {
            mapView.getMapComponent().zoomToExtent(SurveyGeometryHelper.getGeometryMapExtent(measuredCoordinates));
        } catch (InvalidExtentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls by the screen-space offset from the current center to the target. For example, a
     * center at (540, 960) and a target drawn at (600, 900) give a scroll of (60, -60), after
     * which the target is centered.
     */
    public static void scrollToCoordinate(MapViewBase mapView, Coordinate coordinate) {
        PointF screenCenter = mapView.getMapComponent().getMapViewSettings().getScreenCenter();
        PointF scrollTo = mapView.getMapComponent().getMapViewSettings().screenCoordsFromMapCoords(coordinate.x, coordinate.y);
        ScrollScreenTool scrollTool = new ScrollScreenTool(scrollTo.x - screenCenter.x, scrollTo.y - screenCenter.y);
        mapView.executeNavigationTools(new NavigationMapTool[]{scrollTool});
    }

    /**
     * Null or empty lists are ignored. Zooming first fits the whole measurement, then the scroll
     * centers the last vertex in the list.
     */
    public static void moveToRecentSurvey(MapViewBase mapView, List<Coordinate> measuredCoordinates) {
        if(measuredCoordinates != null && measuredCoordinates.size() > 0) {
            zoomToGeometry(mapView, measuredCoordinates);
            scrollToCoordinate(mapView, measuredCoordinates.get(measuredCoordinates.size()-1));
        }
    }

    /**
     * Reprojects the coordinates when the measurement and map systems differ. It then builds the
     * geometry in multi form, tagged with measurementSrid, so lines are stored as MultiLineString
     * and polygons as MultiPolygon while points stay points. It returns the database's success
     * flag.
     */
    public static boolean saveSurvey(OperationMode mode, String layerTableName, String attrForGUI, List<LayerAttributeValue> attributesValues, List<Coordinate> coordinates, int measurementSrid, int mapsDrs, boolean useMapCodedSrid) {
        List<Coordinate> coordinatesToSave = coordinates;

        // When the SRIDs are equal, the caller's list is used as is. Otherwise the transformed
        // array is wrapped with Arrays.asList, which gives a fixed-size list.
        if(measurementSrid != mapsDrs ) {
            SRSTransformation toProjectTransformation = new SRSTransformation(mapsDrs,
                                                                                 AppProperties.getInstance().getProjectProj4Def(),
                                                                                 measurementSrid);
            coordinatesToSave = java.util.Arrays.asList(toProjectTransformation.getTransformation().transform(coordinates.toArray(new Coordinate[0])));
        }
        Geometry geometryToSave = SurveyGeometryHelper.prepareGeometry(mode, coordinatesToSave, true, measurementSrid);

        return AMLDatabase.getInstance().saveMeasuredGeometry(layerTableName, attrForGUI, attributesValues, geometryToSave, useMapCodedSrid);
    }
}
