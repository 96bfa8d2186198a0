/*
 * Lets the user outline a map extent as a four-cornered shape and report it as WGS84 WKT. The
 * corners live in movablePointsCoords as a closed ring of five entries whose last entry is the
 * same Coordinate object as the first; ExtentPickerViewDelegate draws that ring and answers
 * validity, area and containment queries. onTouch drags a corner pressed within a 40 dp radius,
 * or, after a long press inside the shape picked up by the gesture detector, moves the whole ring.
 * With fixedRectangleShape the neighbouring corners follow the dragged one. The accept button
 * broadcasts the result, and the ring, shape flag and centre point survive state saves.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.delegates.ExtentPickerViewDelegate;

public class ExtentPickerTool extends CustomMapToolBase implements View.OnTouchListener {

    private static final String TAG = ExtentPickerTool.class.getSimpleName();

    /**
     * Public keys: the first two name extras of the extent-picked broadcast, and
     * CENTER_POINT_PARAM is read from and written to the state bundle.
     */
    public static final String GEOMETRY_SRID_PARAM = "geometrySrid";
    public static final String EXTENT_GEOMETRY_WKT_PARAM = "geometryWkt";
    public static final String CENTER_POINT_PARAM = "centerPoint";

    // bundle and saveInstanceState:
    private static final String FIXED_SHAPE_PARAM = "fixedShape";
    private static final String GEOMETRY_PARAM = "geometry";

    /**
     * Upper limit on the area reported by the delegate, checked on accept; for example an area of
     * 3E10 is refused with a toast.
     */
    private static final double MAX_EXTENT_AREA = 2E10;

    /**
     * Marks that no corner is being dragged.
     */
    private static final int INVALID_POINT_IDX = -1;

    /**
     * Corner count; the stored ring has one more entry to close it.
     */
    private static final int POLYGON_POINTS = 4;
    /**
     * Hit radius in dp around each corner, converted to pixels in executeTool.
     */
    private static final float TOUCHING_THRESHOLD_DP = 40;

    /**
     * The hit radius in pixels; on a display with density 2.0 the 40 dp become 80 px.
     */
    private float touchingPointThreshold;

    private Coordinate[] extensionPointsCoords;
    /**
     * Ring of corners in map coordinates; index 4 is set by updateExtentGeometry to the same
     * object as index 0, so editing corner 0 also moves the closing point.
     */
    private Coordinate[] movablePointsCoords;
    /**
     * Index of the corner being dragged, set on a press that hits a corner and reset on release.
     */
    private int currentlyTouchedPointIndex = INVALID_POINT_IDX;

    private ExtentPickerViewDelegate viewDelegate;
    private GestureDetector gestureDetector;

    /**
     * Optional point the initial extent is moved to.
     */
    private MapPoint centerPoint;

    private boolean fixedRectangleShape;
    /**
     * Set by a long press inside the ring; while true, move events shift every corner, and the
     * anchor holds the map point of the previous event.
     */
    private boolean movingWholeExtent;
    private MapPoint moveWholeExtentAnchor;

    //<editor-fold desc="Constructors">
    public ExtentPickerTool(Bundle inState) {
        super(inState);

        // Restored points become fresh Coordinate objects, so the closing entry is a separate
        // object until initLayer relinks it.
        if (inState.containsKey(GEOMETRY_PARAM)) {
            Parcelable[] points = inState.getParcelableArray(GEOMETRY_PARAM);
            movablePointsCoords = new Coordinate[points.length];
            for (int i = 0; i < points.length; i++) {
                movablePointsCoords[i] = new Coordinate(((MapPoint) points[i]).x, ((MapPoint) points[i]).y);
            }
        }
        if (inState.containsKey(CENTER_POINT_PARAM)) {
            centerPoint = inState.getParcelable(CENTER_POINT_PARAM);
        }
        // A missing flag means the corners move independently.
        fixedRectangleShape = inState.getBoolean(FIXED_SHAPE_PARAM, false);
    }

    public ExtentPickerTool(boolean fixedRectangleShape) {
        this.fixedRectangleShape = fixedRectangleShape;
    }

    public ExtentPickerTool() {
        this(false);
    }

    public ExtentPickerTool(MapPoint centerPoint, boolean fixedRectangleShape) {
        this(fixedRectangleShape);
        this.centerPoint = centerPoint;
    }

    public ExtentPickerTool(MapPoint centerPoint) {
        this(centerPoint, false);
    }
    //</editor-fold>

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // All five ring entries are written, including the closing one, so a restore rebuilds an
        // array of the same length.
        MapPoint[] points = new MapPoint[movablePointsCoords.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = new MapPoint(movablePointsCoords[i].x, movablePointsCoords[i].y);
        }
        outBundle.putParcelableArray(GEOMETRY_PARAM, points);

        outBundle.putBoolean(FIXED_SHAPE_PARAM, fixedRectangleShape);
        if (centerPoint != null) outBundle.putParcelable(CENTER_POINT_PARAM, centerPoint);
    }

    // Toolbar and lifecycle methods: -----------------------------------------------------------

    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {
        // Removes earlier buttons first so calling this again doesn't duplicate them; the accept
        // button is queued before super adds the stop button.
        clearToolbar();
        addImageButtonToMapToolbar((MapViewBaseWithToolbar) getMapView(), null, R.drawable.ic_accept_light, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        extentSelected();
                    }
                }, null);
        return super.addMapToolbarItems(mapView);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void executeTool() {
        // super.executeTool adds the toolbar buttons before the touch setup.
        super.executeTool();
        gestureDetector = prepareGestureDetector();

        touchingPointThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOUCHING_THRESHOLD_DP, getMapView().getContext().getResources().getDisplayMetrics());

        // The delegate must exist before initLayer, because updateExtentGeometry hands it the
        // ring.
        viewDelegate = new ExtentPickerViewDelegate(getMapView());

        initLayer();
    }

    /**
     * A fresh tool starts from the current map extent scaled by multiplyBy(0.5), moved to
     * centerPoint when one was given; a restored ring is kept as it is. Either way the ring is
     * then closed and passed to the delegate.
     */
    private void initLayer() {
        if (movablePointsCoords == null) {
            MapExtent halfExtent = MapComponent.getInstance().getMapViewSettings().getMapExtent().multiplyBy(0.5);
            if (centerPoint != null) halfExtent = halfExtent.moveTo(centerPoint);
            movableCoordsFromExtent(halfExtent);
        }

        updateExtentGeometry();
    }

    private void updateExtentGeometry() {
        // Assigning the reference rather than a copy keeps the closing point equal to corner 0
        // through every later edit.
        movablePointsCoords[movablePointsCoords.length - 1] = movablePointsCoords[0];

        viewDelegate.setGeometry(movablePointsCoords);
    }

    /**
     * Corners go in order around the rectangle, so neighbouring indices share either x or y, which
     * moveSelectedPointTo relies on in fixed-shape mode; index 4 stays null until
     * updateExtentGeometry fills it.
     */
    private void movableCoordsFromExtent(MapExtent extent) {
        movablePointsCoords = new Coordinate[POLYGON_POINTS + 1];
        movablePointsCoords[0] = new Coordinate(extent.getMinX(), extent.getMinY());
        movablePointsCoords[1] = new Coordinate(extent.getMaxX(), extent.getMinY());
        movablePointsCoords[2] = new Coordinate(extent.getMaxX(), extent.getMaxY());
        movablePointsCoords[3] = new Coordinate(extent.getMinX(), extent.getMaxY());
    }

    @Override
    protected void recycleTool() {
        super.recycleTool();

        // The delegate is still null when the tool is recycled without having been executed.
        if (viewDelegate != null) {
            viewDelegate.recycle();
        }
    }

    /**
     * Straight-line distance in screen pixels; for example (0,0) and (30,40) are 50 apart.
     */
    private static float distance(PointF a, PointF b) {
        return (float) Math.sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y));
    }

    // Mechanism: ---------------------------------------------------------------------------------

    private void extentSelected() {
        // Checks run in order: an invalid geometry is reported before the area is looked at, and
        // only a ring passing both is broadcast, with its WKT and srid as extras.
        if (!viewDelegate.isExtentGeometryValid()) {
            Toast.makeText(getMapView().getContext(), R.string.tcloud_extent_invalid, Toast.LENGTH_SHORT).show();
        } else if (viewDelegate.getExtentGeometryArea() > MAX_EXTENT_AREA) {
            Toast.makeText(getMapView().getContext(), R.string.tcloud_extent_too_large, Toast.LENGTH_SHORT).show();
        } else {
            String geometryWKT = viewDelegate.getExtentGeometryWKT(SpatialReferenceSystem.WGS84.srid);
            Intent extentPickedIntent = new Intent("mapView:extentPicked");
            extentPickedIntent.putExtra(EXTENT_GEOMETRY_WKT_PARAM, geometryWKT);
            extentPickedIntent.putExtra(GEOMETRY_SRID_PARAM, SpatialReferenceSystem.WGS84.srid);
            getMapComponent().getLocalBroadcastManager().sendBroadcast(extentPickedIntent);
        }
    }

    /**
     * Reallocates extensionPointsCoords only when it is absent or its length no longer matches the
     * ring; the new entries are null.
     */
    private void updateExtensionPoints() {
        if (extensionPointsCoords == null || extensionPointsCoords.length != movablePointsCoords.length) {
            extensionPointsCoords = new Coordinate[movablePointsCoords.length];
        }
    }

    private void moveSelectedPointTo(MapPoint realTargetPoint) {
        if (fixedRectangleShape) {
            // Index 3 here; wrapping between 3 and 0 finds the neighbours without touching the
            // closing entry.
            int lastPointIndex = movablePointsCoords.length - 2; //there is last point as repetition of the first

            int previousX = currentlyTouchedPointIndex == 0 ?
                    lastPointIndex : currentlyTouchedPointIndex - 1;

            int nextX = currentlyTouchedPointIndex == lastPointIndex ?
                    0 : currentlyTouchedPointIndex + 1;

            // The neighbour sharing the dragged corner's x takes the new x, and the other
            // neighbour takes the new y. Example: dragging corner 2 (maxX,maxY) to (X,Y) gives
            // previous 1, which shares maxX, so corner 1 gets x = X and corner 3 gets y = Y,
            // keeping a rectangle.
            int xToChange = movablePointsCoords[currentlyTouchedPointIndex].x == movablePointsCoords[previousX].x ?
                    previousX : nextX;
            int yToChange = xToChange == previousX ? nextX : previousX;

            movablePointsCoords[xToChange].x = realTargetPoint.x;
            movablePointsCoords[yToChange].y = realTargetPoint.y;
        }

        movablePointsCoords[currentlyTouchedPointIndex].x = realTargetPoint.x;
        movablePointsCoords[currentlyTouchedPointIndex].y = realTargetPoint.y;

        updateExtentGeometry();
        // Redraws after the delegate has received the updated ring.
        getMapView().invalidateView();
    }

    // Touch listener implementation:

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        MapViewSettings mapViewSettings = getMapComponent().getMapViewSettings();
        // Events pass through a chain: a single-pointer press may pick a corner, then move and
        // release events serve either a dragged corner or a whole-extent move; anything not
        // consumed goes to the gesture detector and returns false.
        if (1 == event.getPointerCount() && event.getAction() == MotionEvent.ACTION_DOWN) {
            PointF touchPoint = new PointF(event.getX(), event.getY());
            currentlyTouchedPointIndex = INVALID_POINT_IDX;
            // The loop skips the closing entry, and the first corner within the radius wins.
            for (int i = 0; i < movablePointsCoords.length-1; i++) {
                PointF coordScreenPoint = mapViewSettings.screenCoordsFromMapCoords(movablePointsCoords[i].x, movablePointsCoords[i].y);
                if (distance(coordScreenPoint, touchPoint) < touchingPointThreshold) {
                    currentlyTouchedPointIndex = i;
                    viewDelegate.setSelectedPoint(i);
                    // Consuming the press keeps it from the gesture detector, so no long press can
                    // start while a corner is held.
                    return true;
                }
            }
        } else if (currentlyTouchedPointIndex != INVALID_POINT_IDX && MotionEvent.ACTION_MOVE == event.getAction()) {
            MapPoint realPoint = mapViewSettings.mapCoordsFromScreenCoords(event.getX(), event.getY());
            moveSelectedPointTo(realPoint);
            return true;
        } else if (currentlyTouchedPointIndex != INVALID_POINT_IDX && MotionEvent.ACTION_UP == event.getAction()) {
            currentlyTouchedPointIndex = INVALID_POINT_IDX;
            viewDelegate.clearSelection();
            return true;
        } else if (movingWholeExtent && MotionEvent.ACTION_UP == event.getAction()) {
            movingWholeExtent = false;
            viewDelegate.setMovingGeometry(false);
            getMapView().invalidateView();
            moveWholeExtentAnchor = null;
            return true;
        } else if (movingWholeExtent && moveWholeExtentAnchor != null && MotionEvent.ACTION_MOVE == event.getAction()) {
            MapPoint currentPoint = mapViewSettings.mapCoordsFromScreenCoords(event.getX(), event.getY());
            // The offset is measured from the previous event and the anchor then moves on, so each
            // event applies only the new delta; an anchor at (100,200) and a current point at
            // (103,198) shift every corner by (3,-2).
            moveWholeExtent(currentPoint.x - moveWholeExtentAnchor.x, currentPoint.y - moveWholeExtentAnchor.y);
            moveWholeExtentAnchor = currentPoint;
            return true;
        }
        // A press that hit no corner falls through to here, letting the detector time a long
        // press.
        if (gestureDetector != null) gestureDetector.onTouchEvent(event);
        return false;
    }

    private void moveWholeExtent(double xRealOffset, double yRealOffset) {
        // Stops before the closing entry, which is the same object as corner 0 and would otherwise
        // be shifted twice.
        for (int i = 0; i < movablePointsCoords.length-1; i++) {
            Coordinate coordinate = movablePointsCoords[i];
            coordinate.x += xRealOffset;
            coordinate.y += yRealOffset;
        }

        updateExtentGeometry();
        getMapView().invalidateView();
    }

    private GestureDetector prepareGestureDetector(){
        return  new GestureDetector(getMapView().getContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public void onLongPress(MotionEvent e) {
                MapViewSettings mapViewSettings = getMapComponent().getMapViewSettings();
                MapPoint mapPoint = mapViewSettings.mapCoordsFromScreenCoords(e.getX(), e.getY());
                // A whole-extent move starts only when no corner is held and the pressed point
                // lies inside the ring; the anchor is that point, and the device vibrates for 150
                // ms.
                if (INVALID_POINT_IDX == currentlyTouchedPointIndex && viewDelegate.pointInGeometry(mapPoint)) {
                    movingWholeExtent = true;
                    moveWholeExtentAnchor = mapViewSettings.mapCoordsFromScreenCoords(e.getX(), e.getY());
                    viewDelegate.setMovingGeometry(true);
                    getMapView().invalidateView();
                    ((Vibrator) getMapView().getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
                }
            }
        });
    }

}
