/*
 * Reacts to touches and local broadcasts for goto objects (points, multilines and multipolygons)
 * drawn on a map view. refreshView loads the visible objects, converts them from WGS84 into the
 * map CRS, and caches them with an index keyed by object type and id. Touch handling searches that
 * cache for the object nearest a tap, and selection lookup uses it to feed the distance and
 * bearing info panel. The constructor registers the touch, map-change and broadcast listeners, and
 * recycle unregisters the map-change listener and the receiver. A map change first rebuilds the
 * CRS transformations and then refreshes the view.
 */
package pl.com.norveno.android.mapview.delegates;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.geo.DistanceBearing;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.gotoobjects.GotoObjectListDialog;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.mapview.drawings.GotoPointInfoPanel;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * Manager dedicated for handling GUI events like input/draw delegate for
 * GotoPoint component
 */
public class GotoPointGUIManager implements View.OnTouchListener, Recyclable {
    private static final int GOTO_POINT_OPACITY = 128;
    private static final String TAG = GotoPointGUIManager.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Magnifier settings saved when move mode shows the magnifier, so touch-up can put them back;
     * null means nothing is saved.
     */
    private MapViewMagnifier.PreviewSource originalPreviewSource = null;
    private MapViewMagnifier.VisibilityMode originalVisibilityMode = null;

    /**
     * Goto objects already in the map CRS, cleared and refilled by each refreshView and scanned
     * linearly by findNearestObject.
     */
    private List<MLasGotoObject> visibleObjectsCache = null;
    /**
     * For each object type, maps gotoObjectId to that object's position in visibleObjectsCache, so
     * getSelectedPoint finds the selection without a scan.
     */
    private final HashMap<MLasGotoObjectType, SparseIntArray> objectsIdMapping;
    /**
     * Map CRS to WGS84, used to measure distance and bearing; stays null until the first map
     * change and whenever the map itself is WGS84.
     */
    private SRSTransformation srsTransformation = null;
    /**
     * WGS84 to map CRS, used to place the GPS fix on the map; null under the same conditions as
     * srsTransformation.
     */
    private SRSTransformation wgsToMapTransformation = null;
    private final Object pointsLayerLock = new Object();

    /**
     * True only when the last refreshView cached at least one object.
     */
    private boolean enableGotoDrawing = false;
    /**
     * Screen position of the last touch-down, reset to (-1, -1) after a handled touch-up.
     */
    private final PointF touchDownScreenPoint = new PointF(-1, -1);
    /**
     * Object hit by the last touch-down, kept only if its id is below the component's object
     * limit; otherwise null.
     */
    private MLasGotoObjectSelection touchDownObjectId = null;
    private boolean touchDownSuccess = false;
    /**
     * Set once the finger strays beyond the search radius after a hit; it suppresses the options
     * dialog on touch-up.
     */
    private boolean touchMoveMode = false;

    private final GotoObjectMapComponent gotoPointComponent;
    private final MapComponent mapComponent;
    private final MapView mapView;
    /**
     * Search radius in pixels from a dimension resource; it serves both as the hit radius (after
     * conversion to map units) and as the move threshold.
     */
    private final Float searchDistancePix;
    private final GotoPointInfoPanel gotoPointInfoPanel;
    
    private boolean recycled;
    /**
     * Rebuilds the transformations before refreshing, because refreshView calls
     * updateGotoPointInfoPanel, which reads srsTransformation and wgsToMapTransformation.
     */
    private final MapComponent.OnMapChangeListener onMapChangeListener = new MapComponent.OnMapChangeListener() {

        @Override
        public void onMapChange(int newMapCrs) {
            updateSRSTransformation();
            refreshView(false);
        }

    };

    /**
     * Field initializers such as gotoPointReceiver run before this body, so the receiver is
     * already built when it is registered here.
     */
    public GotoPointGUIManager(MapView mapView, MapComponent mapComponent) {
        this.mapComponent = mapComponent;
        this.mapView = mapView;
        gotoPointComponent = mapComponent.getGotoPointComponent();

        this.visibleObjectsCache = new ArrayList<MLasGotoObject>();
        this.objectsIdMapping = new HashMap<MLasGotoObjectType, SparseIntArray>();
        this.gotoPointInfoPanel = new GotoPointInfoPanel(this.mapView.getContext(), this.mapView);
        this.mapView.addOnTouchListener(this);
        this.searchDistancePix = this.mapView.getResources().getDimension(R.dimen.goto_object_search_radius);

        mapComponent.registerOnMapChangeListener(this.onMapChangeListener);
        // The same receiver is registered under four filters; the single unregisterReceiver call
        // in recycle detaches it from all of them.
        mapComponent.getLocalBroadcastManager().registerReceiver(gotoPointReceiver, new IntentFilter("goto:showGotoListDialog"));
        mapComponent.getLocalBroadcastManager().registerReceiver(gotoPointReceiver, new IntentFilter("goto:showEditDialog"));
        mapComponent.getLocalBroadcastManager().registerReceiver(gotoPointReceiver, new IntentFilter("goto:showRemoveDialog"));
        mapComponent.getLocalBroadcastManager().registerReceiver(gotoPointReceiver, new IntentFilter("goto:centerToPoint"));
    }

    /**
     * Dispatches on the action name, and for the edit action picks the variant by which extra is
     * present, checked in the order pointId, NEW_POINT_KEY, objectTable.
     */
    private BroadcastReceiver gotoPointReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().startsWith("goto:")) {
                if("goto:showGotoListDialog".equals(intent.getAction())) {
                    showGotoListDialog();
                } else if("goto:showEditDialog".equals(intent.getAction())) {
                    // An existing object is edited by its id and type; when pointId is present,
                    // the new-point and new-object extras are ignored.
                    if(intent.hasExtra("pointId")) {
                        int pointId = intent.getIntExtra("pointId", 0);
                        GotoPointDialogs.showEditObjectDescriptionDialog(gotoPointComponent, 
                                mapView.getFragmentManager(),
                                (MLasGotoObjectType) intent.getSerializableExtra("objectType"),
                                pointId);
                    } else if(intent.hasExtra("NEW_POINT_KEY")) {
                        // A new point arrives as a MapPoint with its SRID, which defaults to WGS84
                        // if the extra is absent.
                        MapPoint mapPoint = intent.getParcelableExtra("NEW_POINT_KEY");
                        boolean selectObject = intent.getBooleanExtra("SELECT_NEW_OBJECT_KEY", false);
                        int srid = intent.getIntExtra("NEW_POINT_SRID_KEY", SpatialReferenceSystem.WGS84.srid);
                        GotoPointDialogs.showNewPointDialog(mapView.getFragmentManager(), mapPoint, srid, selectObject);
                    } else if(intent.hasExtra("objectTable")) {
                        // A new object built from a table row; a missing objectPkuid gives -1.
                        boolean selectObject = intent.getBooleanExtra("SELECT_NEW_OBJECT_KEY", false);
                        MLasGotoObjectType objectType = (MLasGotoObjectType) intent.getSerializableExtra("objectType");
                        String tableName = intent.getStringExtra("objectTable");
                        long pkuid = intent.getLongExtra("objectPkuid", -1);
                        GotoPointDialogs.showNewObjectDialog(mapView.getFragmentManager(), objectType, 
                                tableName, pkuid, selectObject);
                    }
                } else if("goto:showRemoveDialog".equals(intent.getAction())) {
                    int pointId = intent.getIntExtra("pointId", 0);
                    GotoPointDialogs.showRemovePointDialog(gotoPointComponent, mapView, pointId,
                            (MLasGotoObjectType) intent.getSerializableExtra("objectType"));
                } else if("goto:centerToPoint".equals(intent.getAction())) {
                    intent.getIntExtra("pointId", 0);
                }
            }
        }
    };

    /**
     * Tells drawing code whether there are any cached objects to draw.
     */
    public boolean enableDrawing() {
        return enableGotoDrawing;
    }

    /**
     * Handles only single-pointer events, and only while the cache holds objects; in every other
     * case it returns false and leaves the event unconsumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (visibleObjectsCache != null && visibleObjectsCache.size() != 0) {
            if (event.getPointerCount() == 1) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                    updateTouchDownTime();
                    touchDownSuccess = onTouchDown(event.getX(), event.getY());
                    return touchDownSuccess;
                    
                }
                case MotionEvent.ACTION_MOVE:
                    return onTouchMove(event.getX(), event.getY());
                // Touch-up is handled only within 200 ms of touch-down. For example, a down at
                // 1000 ms and an up at 1150 ms gives 150 ≤ 200, so it is handled, while an up at
                // 1300 ms falls out and returns false.
                case MotionEvent.ACTION_UP: {
                    if(wasTouchShort()) {
                        // The finally block clears the touch state even if onTouchUp throws, so
                        // the next gesture starts without a stale hit.
                        try {
                            return onTouchUp(event.getX(), event.getY());
                        } finally {
                            touchDownSuccess = false;
                            touchDownObjectId = null;
                            touchDownScreenPoint.set(-1, -1);
                        }
                    } 
                }
                }
            }
        }
        return false;
    }

    /**
     * Wall-clock time of the latest ACTION_DOWN, read by wasTouchShort.
     */
    long touchDownTime;
    
    private void updateTouchDownTime() {
        touchDownTime = System.currentTimeMillis();
    }
    
    private boolean wasTouchShort() {
        return (System.currentTimeMillis() - touchDownTime) <= 200L;
    }
    
    /**
     * Gates move handling; because it returns false, onTouchMove exits at its first check.
     */
    public boolean isTouchMoveAllowed() {
        return false;
    }
    
    public int getGotoPointsCount() {
        return this.visibleObjectsCache.size();
    }

    /**
     * Enters move mode once the finger is farther than the search radius from the down point. For
     * example, with a 30 px radius, a down at (100,100) and a move to (120,125), the distance is
     * about 32 px, so the magnifier is shown. The touchMoveMode guard means the original magnifier
     * settings are captured only once per gesture.
     */
    private boolean onTouchMove(float x, float y) {
        // moved far enough from a touch down point ?
        if (!isTouchMoveAllowed() || !touchDownSuccess || touchDownObjectId == null) {
            return false;
        }

        if (!touchMoveMode) {
            float moveDistance = (float) GeometryUtility.distance(
                    this.touchDownScreenPoint.x, this.touchDownScreenPoint.y,
                    x, y);
            if (moveDistance > searchDistancePix) {
                touchMoveMode = true;
                showMapMagnifier(this.mapView);
            }
        }

        return true;
    }

    /**
     * Restores the magnifier first, whatever the outcome. It returns true when the down hit an
     * object, and opens the options dialog only when no drag happened.
     */
    private boolean onTouchUp(float x, float y) {
        // an object found close to the screen touch-point ?
        boolean result = true;

        restoreMapMagnifier(this.mapView);

        if (this.touchDownObjectId == null) {
            result = false;
        } else {
            if (!touchMoveMode) {
            	GotoPointDialogs.showPointOptionsDialog(
                		this.gotoPointComponent, this.mapView, 
            			this.touchDownObjectId.id, this.touchDownObjectId.type);
            }
        }

        return result;
    }

    /**
     * Converts the pixel radius to map units and the touch to map coordinates, then searches the
     * cache. A hit counts only if its id is below getMaxGotoObjectsLimit; with a limit of 100, id
     * 99 is accepted and id 100 is rejected and cleared. A null map point throws
     * IllegalStateException.
     */
    private boolean onTouchDown(float x, float y) {
        touchMoveMode = false;

        MapViewSettings viewSettings = this.mapComponent.getMapViewSettings();

        // find the nearest object within the search radius around the touch point
        double searchRange = viewSettings.mapOffsetFromScreenOffset(this.searchDistancePix);
        MapPoint searchMapPoint = viewSettings.mapCoordsFromScreenCoords(x, y);
        if (searchMapPoint == null) {
            throw new IllegalStateException("Search point cannot be a null reference.");
        }
        MLasGotoObjectSelection foundObject = findNearestObject(searchMapPoint.x, searchMapPoint.y, searchRange);

        if (foundObject != null) {
            this.touchDownObjectId = foundObject;
        }
        this.touchDownScreenPoint.set(x, y);

        boolean result;
        if (foundObject != null 
                && (foundObject.id < 
                        this.gotoPointComponent.getMaxGotoObjectsLimit())) { 
            result = true;
        } else {
            this.touchDownObjectId = null;
            result = false;
        }
        
        return result;
    }

    /**
     * Linear scan using JTS distance, which is 0 when the point lies on or inside a geometry. The
     * range test is inclusive, and strict "<" keeps the earliest of equally distant objects. The
     * scan stops once a later closer match reaches distance 0.
     */
    private MLasGotoObjectSelection findNearestObject(double x, double y, double searchRange) {
        MLasGotoObject resultIndex = null;
        Point point = JtsGeometryHelper.createPoint(x, y);
        Double minDistance = null;
        for (int i = 0; i < this.visibleObjectsCache.size(); i++) {
            MLasGotoObject object = this.visibleObjectsCache.get(i);
            double distance = object.geometry.distance(point);
            if (distance <= searchRange) {
                if (minDistance == null) {
                    minDistance = distance;
                    resultIndex = object;
                } else if (distance < minDistance) {
                    minDistance = distance;
                    resultIndex = object;
                    if(minDistance == 0.0) {
                        break;
                    }
                }
            }
        }
        return resultIndex != null ? 
                new MLasGotoObjectSelection(resultIndex.gotoObjectId, resultIndex.type) :
                null;
    }

    /**
     * Saves the current preview source and visibility, then forces a visible magnifier that
     * previews the touch point.
     */
    private void showMapMagnifier(MapView mapView) {
        MapViewMagnifier magnifier = mapView.getMagnifier();
        this.originalPreviewSource = magnifier.getPreviewSource();
        this.originalVisibilityMode = magnifier.getVisibilityMode();
        magnifier.setPreviewSource(MapViewMagnifier.PreviewSource.TOUCH_POINT);
        magnifier.setVisibilityMode(MapViewMagnifier.VisibilityMode.VISIBLE);
    }

    /**
     * Acts only if something was saved, and clears the saved values afterwards, so a second call
     * does nothing.
     */
    private void restoreMapMagnifier(MapView mapView) {
        if (this.originalVisibilityMode != null 
                || this.originalPreviewSource != null) {
            MapViewMagnifier magnifier = mapView.getMagnifier();
            magnifier.setVisibilityMode(originalVisibilityMode);
            magnifier.setPreviewSource(originalPreviewSource);
            this.originalVisibilityMode = null;
            this.originalPreviewSource = null;
        }
    }
    
    public boolean isRecycled() {
        return this.recycled;
    }
    
    /**
     * Detaches the map-change listener and the broadcast receiver, releases the info panel and
     * marks the object recycled.
     */
    @Override
    public void recycle() {
        mapComponent.unregisterOnMapChangeListener(onMapChangeListener);
        mapComponent.getLocalBroadcastManager().unregisterReceiver(gotoPointReceiver);
        this.gotoPointInfoPanel.recycle();
        this.recycled = true;
    }
    
    /**
     * Resolves the component's selection through objectsIdMapping. It returns null when nothing is
     * selected, the type has no group, the id is absent (default -1), or the index falls outside
     * the cache.
     */
    public MLasGotoObject getSelectedPoint() {
        MLasGotoObject object = null;
        MLasGotoObjectSelection selectedPoint = this.gotoPointComponent.getSelection();
        if (selectedPoint != null) {
            SparseIntArray index = this.objectsIdMapping.get(selectedPoint.type);
            int pointIndex = -1;
            if(index != null && index.size() > 0) {
                pointIndex = index.get(selectedPoint.id, -1);
            } 
            if(pointIndex >= 0 && pointIndex < this.visibleObjectsCache.size()) {
                object = this.visibleObjectsCache.get(pointIndex);
            }
        }
        return object;
    }
    
    /**
     * A non-positive selected CRS yields an empty list, which disables drawing and clears the info
     * panel. A WGS84-to-map transformation is created on each call unless the map is WGS84.
     */
    public void refreshView(boolean zoomToActive) {
        int mapSrid = AppProperties.getInstance().getSelectedMapCrs();

        List<MLasGotoObject> pointsList;

        if(mapSrid > 0) {
            pointsList = this.gotoPointComponent.getAllVisibleObjects(); 
        } else {
            pointsList = new ArrayList<MLasGotoObject>();
        }
        
        this.objectsIdMapping.clear();
        this.visibleObjectsCache.clear();
        SRSTransformation transformation = null;
        if (mapSrid != SpatialReferenceSystem.WGS84.srid) {
            transformation = new SRSTransformation(
                    SpatialReferenceSystem.WGS84.srid, mapSrid);
        }

        // Objects whose geometry fails the CRS fit check are neither cached nor indexed.
        for (MLasGotoObject gotoPoint : pointsList) {
            if (ReferenceSystemCompatibility
                    .checkIfGeometryFitsReferenceSystem(gotoPoint.geometry,
                            mapSrid)) {
                // cache objects already transformed from WGS84 into the map CRS,
                // so they need not be transformed again each time they are
                // drawn or selected
                switch (gotoPoint.type) {
                // Transformed copies keep the id, description, timestamp, visibility and number;
                // when the map is WGS84, the original object is cached as is.
                case POINT:{
                    if (transformation != null) {
                        MLasGotoObject transformedObject = new MLasGotoObject(
                                gotoPoint.gotoObjectId, gotoPoint.description,
                                gotoPoint.createTimestamp, 
                                transformation.getTransformation().transform((Point) gotoPoint.geometry),
                                gotoPoint.visible,
                                gotoPoint.objectNumber,
                                MLasGotoObjectType.POINT);
                        visibleObjectsCache.add(transformedObject);
                    } else {
                        visibleObjectsCache.add(gotoPoint);
                    }
                    break;
                }
                case MULTILINESTRING:{
                    if (transformation != null) {
                        MLasGotoObject transformedObject = new MLasGotoObject(
                                gotoPoint.gotoObjectId, gotoPoint.description,
                                gotoPoint.createTimestamp, 
                                transformation.getTransformation().transform((MultiLineString) gotoPoint.geometry),
                                gotoPoint.visible,
                                gotoPoint.objectNumber,
                                MLasGotoObjectType.MULTILINESTRING);
                        visibleObjectsCache.add(transformedObject);
                    } else {
                        visibleObjectsCache.add(gotoPoint);
                    }
                    break;
                }
                case MULTIPOLYGON:{
                    if (transformation != null) {
                        MLasGotoObject transformedObject = new MLasGotoObject(
                                gotoPoint.gotoObjectId, gotoPoint.description,
                                gotoPoint.createTimestamp, 
                                transformation.getTransformation().transform((MultiPolygon) gotoPoint.geometry),
                                gotoPoint.visible,
                                gotoPoint.objectNumber,
                                MLasGotoObjectType.MULTIPOLYGON);
                        visibleObjectsCache.add(transformedObject);
                    } else {
                        visibleObjectsCache.add(gotoPoint);
                    }
                    break;
                }
                }

                // The object just added is last, so its index is size-1; for example, the third
                // kept object gets index 2.
                int objectIndex = visibleObjectsCache.size() - 1;
                SparseIntArray group = this.objectsIdMapping.get(gotoPoint.type);
                if (group != null) {
                    this.objectsIdMapping.get(gotoPoint.type).put(
                            gotoPoint.gotoObjectId, objectIndex);
                } else {
                    SparseIntArray newGroup = new SparseIntArray();
                    newGroup.put(gotoPoint.gotoObjectId, objectIndex);
                    this.objectsIdMapping.put(gotoPoint.type, newGroup);
                }
            }
        }

        // The index must be rebuilt before this point, because the info panel and
        // zoomToSelectedObject both go through getSelectedPoint.
        this.enableGotoDrawing = getGotoPointsCount() > 0;

        updateGotoPointInfoPanel();

        // Clears the map's memory cache before invalidating, so the redraw does not reuse stale
        // images of the old object set.
        mapView.getMapComponent().clearMemoryCache(true);
        if(zoomToActive) {
            zoomToSelectedObject();
        }
        mapView.invalidateView();
    }
    
    /**
     * Centres on the centroid of the cached geometry, which is already in map CRS coordinates, as
     * centerMapTo receives them.
     */
    private void zoomToSelectedObject() {
        MLasGotoObject selected = getSelectedPoint();
        if (selected != null) {
            Point objectCentroid = selected.geometry.getCentroid();
            mapComponent.centerMapTo(objectCentroid.getX(), objectCentroid.getY());
        }
    }
    
    /**
     * Measures from the start position (GPS fix or map centre, in map CRS) to the object's
     * destination point for that start. Both points are converted to WGS84 first whenever
     * srsTransformation exists, then passed to calcAzimuthAndDistance with the selected point as
     * the first argument.
     */
    public void updateGotoPointInfoPanel() {
        MLasGotoObject selectedGotoPoint = this.getSelectedPoint();
        // show/hide info panel
        if (selectedGotoPoint == null) {
            this.gotoPointInfoPanel.clearInfo();
        } else {
            Coordinate centerPoint = this.getStartingCoordinate(mapComponent.getGpsComponent(), mapComponent.getMapViewSettings());
            Coordinate selectedPoint = selectedGotoPoint.getDestinationPoint(JtsGeometryHelper.createPoint(centerPoint.x, centerPoint.y));

            // measure in WGS84 when the map uses another CRS
            if(srsTransformation != null) {
                centerPoint = srsTransformation.getTransformation().transform(centerPoint);
                selectedPoint = srsTransformation.getTransformation().transform(selectedPoint);
            }

            DistanceBearing distanceBearing = MeasureHelper.calcAzimuthAndDistance(selectedPoint, centerPoint);
                
            this.gotoPointInfoPanel.showInfo(distanceBearing);
        }
    }
    
    /**
     * Uses the last GPS fix only when the component exists, localization and tracking are on, and
     * the packet is present and eligible for drawing. The fix goes in with longitude as x and
     * latitude as y. With no WGS84-to-map transformation it is returned untransformed. A fix that
     * fails the fit check for the target CRS, or an unusable GPS state, falls back to the map
     * centre.
     */
    private Coordinate getStartingCoordinate(GpsMapComponent gpsMapComponent, MapViewSettings viewSettings) {
        if(gpsMapComponent != null &&
                gpsMapComponent.isLocalizationEnabled() &&
                gpsMapComponent.isTrackingEnabled() &&
                gpsMapComponent.getLastGpsPacket() != null &&
                GpsPacketValidator.isEligibleForDrawing(gpsMapComponent.getLastGpsPacket())) {
            Point wgsCoord = JtsGeometryHelper.createPoint(
                    gpsMapComponent.getLastGpsPacket().longitude, 
                    gpsMapComponent.getLastGpsPacket().latitude);
            wgsCoord.setSRID(SpatialReferenceSystem.WGS84.srid);

            if(wgsToMapTransformation == null) {
                return JtsGeometryHelper.createCoordinate(wgsCoord);
            }

            if (ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(wgsCoord, wgsToMapTransformation.getDstSRID())) {
                return JtsGeometryHelper.createCoordinate(wgsToMapTransformation.getTransformation().transform(wgsCoord));
                
            }
        } 
        MapPoint mapCenter = viewSettings.getMapCenter();
        return new Coordinate(mapCenter.x, mapCenter.y);
    }

    /**
     * Creates a new map-to-WGS84 transformation on every call; the WGS84-to-map one is replaced
     * only when missing or when its source SRID differs from the map SRID. A WGS84 map clears
     * both.
     */
    private void updateSRSTransformation() {
        int mapSrid = AppProperties.getInstance().getSelectedMapCrs();
        if (mapSrid != SpatialReferenceSystem.WGS84.srid) {
            srsTransformation = new SRSTransformation(mapSrid, SpatialReferenceSystem.WGS84.srid);
            if (wgsToMapTransformation == null || wgsToMapTransformation.getSrcSRID() != mapSrid) {
                wgsToMapTransformation = new SRSTransformation(SpatialReferenceSystem.WGS84.srid, mapSrid);
            }
        } else {
            srsTransformation = null;
            wgsToMapTransformation = null;
        }
    }

    /**
     * Removes any fragment already holding the list dialog's tag in the same transaction that adds
     * the new one, so only one list dialog carries that tag. commitAllowingStateLoss lets the
     * commit go through even after the activity state has been saved.
     */
    private void showGotoListDialog() {
        GotoObjectListDialog listDialog = new GotoObjectListDialog();
        FragmentManager fragmentManager = mapView.getFragmentManager();
        FragmentTransaction trans = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(GotoObjectListDialog.TAG);
        if(fragment != null) {
            trans.remove(fragment);
        }
        trans.add(listDialog, GotoObjectListDialog.TAG);
        trans.commitAllowingStateLoss();
    }
}
