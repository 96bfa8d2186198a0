/*
 * Lets the user measure a path's length or a polygon's area by touching the map. A touch adds a
 * point, and dragging moves an existing point. A tap on an existing point offers to remove it, and
 * a second finger undoes the current change. Each point is kept at the same index in three places:
 * measureCoords (map CRS), measureCoordsWgs (WGS84) and a row of the point layer. Every edit
 * rebuilds the line layer, and in area mode the polygon layer. Each draw refreshes the info panel
 * from the WGS84 copies. executeTool builds the layers and styles; finishTool and recycleTool
 * remove and release them.
 */
package pl.com.norveno.android.mapview.maptools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.MemoryMapLayerRow;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.lang.NumberUtils;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Map tool used to measure line length or area surface.
 *
 */
public class MeasureMapTool extends CustomMapToolBase implements View.OnTouchListener {

    /**
     * Measure line or measure area operational modes
     */
    public static enum OperationMode {
        /**
         * MEASURE_AREA adds a polygon layer and shows perimeter and area; MEASURE_LINE shows total
         * length and the bearing of the last segment.
         */
        MEASURE_LINE, MEASURE_AREA
    }

    private static final boolean DEBUG = false;

    // keys for storing tool state in a bundle
    private static final String OPERATION_MODE_KEY = "operationMode";
    /**
     * Only map-CRS coordinates are saved under this key, as a MapPoint array; the WGS84 copies are
     * rebuilt when the points are restored.
     */
    private static final String POINTS_KEY = "pointCoords";

    public static final String STARTING_POINT_PARAM = "startingPoint";

    private static enum ToolMode {
        /**
         * NONE means no edit is in progress; ADD_POINT and MOVE_POINT tell undoCurrentChange
         * whether to drop the newest point or put a dragged point back at originalCoord.
         */
        NONE, ADD_POINT, MOVE_POINT
    }

    /**
     * One radius serves three checks: hit-testing existing points on touch-down, the drag distance
     * that must be passed before a point moves, and the largest down-to-up distance still counted
     * as a tap. At density 2.0 it becomes 22 px.
     */
    private static final float searchScreenRadiusDip = 11.0f;

    private static final float measureLineWidthDip = 3F;
    private static final float measurePointSizeDip = 12F;
    private static final String measureMainColor = "#FF4040";
    private static final int measureLineOpacity = 192;
    private static final int measurePointOpacity = 192;
    private static final int selectedPointOpacity = 96;
    private static final int measureFillOpacity = 128;
    private static final String measureFillColor = "#80FFFF40";

    private static final String currentCrossLineColor = "#D0C000";
    private static final float currentCrossLineWidth = 2F;
    /**
     * Paint for the crosshair drawn through the current touch point while a finger is down; it is
     * configured in updatePaintProperties.
     */
    private final Paint currentCrossPaint = new Paint();

    private PointF currentTouchPoint = null;
    /**
     * downTouchPoint and currentTouchPoint are set together on touch-down and cleared together by
     * resetToolSettings. drawOnMapView tests only downTouchPoint before reading currentTouchPoint,
     * so they must stay paired.
     */
    private PointF downTouchPoint = null;
    private PolygonSymbolizer fillStyle = null;

    private OnScreenInfoPanel infoPanel;
    private GeometryFactory geoFactory = null;

    /**
     * isMoveEnabled becomes true once a drag leaves the search radius, or at once for a newly
     * added point. isRemoveDisabled stops the tap-to-remove dialog after an add or a move.
     */
    private boolean isMoveEnabled = false;
    private boolean isRemoveDisabled = false;

    private final OperationMode operationMode;

    private PointSymbolizer selectedPointStyle = null;

    /**
     * Coordinates in the current map CRS, used to build the line and polygon geometries; same
     * order and size as measureCoordsWgs and the point layer rows.
     */
    private final ArrayList<Coordinate> measureCoords = new ArrayList<Coordinate>();

    // if all the delivered source data are in wgs84, we dont need this arraylist populated (but it will be),
    // otherwise this arraylist will hold coords in wgs84, while coords in measureCoords will be in mapcrs
    private final ArrayList<Coordinate> measureCoordsWgs = new ArrayList<Coordinate>();
    /**
     * Styles are created in prepareTool from dip sizes converted to pixels, and set to null in
     * recycleTool.
     */
    private LineSymbolizer lineStyle = null;

    /**
     * When true, touches are left to map navigation rather than adding or moving points, and other
     * navigation tools are allowed.
     */
    private boolean mapNavigationMode = false;

    private MemoryMapLayer<Polygon, Object> measureAreaLayer = null;

    private ImageButton measureModeButton = null;

    private MemoryMapLayer<LineString, Object> measureLineLayer = null;

    /**
     * Coordinate a point had before the current drag; undoCurrentChange writes it back.
     */
    private Coordinate originalCoord = null;
    private PointSymbolizer pointStyle = null;
    private ImageButton removePointButton = null;

    /**
     * Converts map-CRS coordinates to WGS84; it is null when the map is already in WGS84, and then
     * the same Coordinate objects are stored in both lists.
     */
    private SRSTransformation srsTransformation = null;

    private ToolMode toolMode = ToolMode.NONE;

    /**
     * Set by executeTool and cleared by cancelTool; onTouch ignores every event while it is false.
     */
    private boolean touchHandling = false;

    /**
     * Set only by the restoring constructor; it suppresses the start-up hint toast in executeTool.
     */
    private boolean toolRestored = false;

    private float searchScreenRadiusPix; // search for points radius on screen in pixels
    private MemoryMapLayer<Point, Object> measurePointLayer;
    // index of selected point, if null - no point is currently selected
    private Integer selectedCoordIndex;

    /**
     * User defined constructor taking as a parameter measure mode.
     * @param mode measure mode: MEASURE_LINE or MEASURE_AREA
     */
    public MeasureMapTool(OperationMode mode) {
        // selectedCoordIndex starts unselected; the layers and styles are created later, in
        // executeTool.
        this.operationMode = mode;
        selectedCoordIndex = null;
    }

    /**
     * Constructor restoring tool instance with saved parameters.
     * @param inBundle object storing tool parameters
     */
    public MeasureMapTool(Bundle inBundle) {
        // The mode must have been stored by onSaveInstanceState, as valueOf throws for a name that
        // is not an OperationMode constant.
        super(inBundle);
        this.operationMode = OperationMode.valueOf(inBundle.getString(OPERATION_MODE_KEY));
        this.toolRestored = true;
    }

    /**
     * Saves object measure tool's parameters in bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        super.onSaveInstanceState(outBundle);

        // The mode is stored as its enum name so the restoring constructor can read it back with
        // valueOf.
        outBundle.putString(OPERATION_MODE_KEY, operationMode.toString());
        List<MapPoint> points = new ArrayList<MapPoint>(measureCoords.size());
        for (Coordinate coord : measureCoords) {
            points.add(new MapPoint(coord.x, coord.y));
        }

        MapPoint[] pointsArray = points.toArray(new MapPoint[points.size()]);
        outBundle.putParcelableArray(POINTS_KEY, pointsArray);
    }

    /**
     *  Restores measure tool's parameters from a bundle
     */
    @Override
    protected void onRestoreInstanceState(Bundle inBundle) {
        // Each restored point goes through addMeasureCoord. This recomputes its WGS84 copy with
        // the current transformation and leaves the last restored point selected, in ADD_POINT
        // mode.
        MapPoint[] points = (MapPoint[]) inBundle.getParcelableArray(POINTS_KEY);
        for (MapPoint p : points) {
            addMeasureCoord(p);
        }
    }

    private void prepareTool(MapViewBase mapView) {
       // Runs from executeTool. The transformation and factory are set before any geometry is
       // created, and the styles are built before the layers that use them.
       updatePaintProperties();

       TemporalMapLayerCollection temporalLayers = mapView.getTemporalLayers();
       int currentMapCrs = AppProperties.getInstance().getSelectedMapCrs();
       updateGeometryTransformationAndFactory(currentMapCrs);
       DisplayMetrics displayMetrics = mapView.getResources().getDisplayMetrics();

       // TypedValue scales dip by the screen density; for example 11 dip at density 2.0 gives 22
       // px.
       searchScreenRadiusPix = convertDipToPixSize(displayMetrics, searchScreenRadiusDip);

       // styling
       lineStyle = new LineSymbolizer(null, 0, Integer.MAX_VALUE);
       Stroke stroke = new Stroke();
       // The dash pattern is converted element by element, so {8, 2} dip at density 2.0 becomes
       // {16, 4} px.
       stroke.setStrokeDashArray(convertDipToPixSize(displayMetrics, new float[] { 8, 2 }));
       stroke.setStrokeColor(measureMainColor);
       stroke.setStrokeWidth(convertDipToPixSize(displayMetrics, measureLineWidthDip));
       stroke.setStrokeOpacity(measureLineOpacity);
       lineStyle.setStroke(stroke);

       fillStyle = new PolygonSymbolizer(null, 0, Integer.MAX_VALUE);
       Fill fill = new Fill();
       fill.setFillColor(measureFillColor);
       fill.setFillOpacity(measureFillOpacity);
       fillStyle.setFill(fill);

       float measurePointSizePix = convertDipToPixSize(displayMetrics, measurePointSizeDip);
       pointStyle = new PointSymbolizer(null, 0, Integer.MAX_VALUE);
       pointStyle.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
       pointStyle.setPointSize(measurePointSizePix, null);
       pointStyle.setPointColor(measureMainColor);
       pointStyle.setPointOpacity(measurePointOpacity);

       // Only area mode gets a polygon layer, so measureAreaLayer stays null in line mode. Every
       // polygon update is guarded by the mode check for that reason.
       if (operationMode == OperationMode.MEASURE_AREA) {
           measureAreaLayer = temporalLayers.addMemoryLayer(GeometryType.POLYGON, fillStyle);
       }
       measureLineLayer = temporalLayers.addMemoryLayer(GeometryType.LINESTRING, lineStyle);
       measurePointLayer = temporalLayers.addMemoryLayer(GeometryType.POINT, pointStyle);

       // must be a new style instance (from pointStyle instance) because
       // we need different pointSize for selected point than for ordinary ones
       selectedPointStyle = new PointSymbolizer(null, 0, Integer.MAX_VALUE);
       selectedPointStyle.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
       // The selected point is drawn 25% larger; for example 24 px becomes 30 px.
       selectedPointStyle.setPointSize(measurePointSizePix*1.25f, null);
       selectedPointStyle.setPointColor(measureMainColor);
       selectedPointStyle.setPointOpacity(selectedPointOpacity);

       measurePointLayer.addSelectionStyle(selectedPointStyle);
    }

    /**
     * Adds new measure point received as a 2D screen coordinates (not map coordinates).
     * @param x - x screen coordinates
     * @param y - y screen coordinates
     * @return if measure point was added
     */
    public boolean addMeasureScreenCoord(float x, float y) {
        // Points can only be added while the tool is executing, since the point layer and factory
        // exist only after prepareTool.
        if (this.getStatus() != MapToolStatus.EXECUTING)
            return false;

        // Screen pixels are converted to map-CRS coordinates by the current map view settings
        // before the point is stored.
        MapPoint coordReal = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
        addMeasureCoord(coordReal);
        return true;
    }

    @Override
    public boolean canBeReplacedByCustomTool(CustomMapTool newTool) {
        return true;
    }

    /**
     * Get last measure line point coordinate
     * @return coordinate of the last measure line point (null if there is no measure point)
     */
    private Coordinate getLastCoordinate() {
        // Reads the point layer rather than measureCoords; the two hold the same points in the
        // same order.
        return isMeasurePointsLayerEmpty() ? null : measurePointLayer.getLastGeometry().getCoordinate();
    }

    /**
     * Cancel drawing and stop tool.
     */
    private void cancelTool() {
        // Synchronized so that clearing touchHandling and the mode, and the status check before
        // finish, happen together.
        synchronized (this) {
            touchHandling = false; // block touch operations
            toolMode = ToolMode.NONE;
            if (MapToolStatus.EXECUTING.equals(getStatus())) // remove everything & finish the tool process
                finish();
        }

    }

    @Override
    public void drawOnMapView(Canvas canvas, Paint bitmapPaint) {
        // After recycleTool the layers are null, so drawing stops here.
        if (isRecycled())
            return;

        if (isMeasurePointsLayerEmpty()) {
            // nothing to draw
            return;
        }
        // The info text depends on the derived geometry: a polygon needs at least three points and
        // a line at least two. With fewer points the panel text is cleared.
        if (OperationMode.MEASURE_AREA.equals(operationMode)) {
            Polygon measureAreafinal = measureAreaLayer.getLastGeometry();
            if (measureAreafinal != null) {
                drawMeasureAreaInfo();
            } else {
                infoPanel.setText(null);
            }
        } else {
            LineString measureLinefinal = measureLineLayer.getLastGeometry();
            if (measureLinefinal != null) {
                drawMeasureLineInfo();
            } else {
                infoPanel.setText(null);
            }
        }

        // The crosshair is drawn only while a finger is down, as two lines spanning the whole
        // canvas through currentTouchPoint.
        if (downTouchPoint != null) {
            canvas.drawLine(0, currentTouchPoint.y, canvas.getWidth() - 1,
                    currentTouchPoint.y, currentCrossPaint);
            canvas.drawLine(currentTouchPoint.x, 0, currentTouchPoint.x,
                    canvas.getHeight() - 1, currentCrossPaint);
        }
    }

    @Override
    protected void executeTool() {
        super.executeTool();

        // Touch handling is enabled before the layers are prepared, which is before the info panel
        // exists.
        touchHandling = true;
        showMapMagnifier();
        prepareTool(getMapView());
        // A new info panel is taken from the map view's container each time the tool starts;
        // finishTool removes it.
        this.infoPanel =  getMapView().getPanelsContainer().newPanel();

        if (!toolRestored) {
            showToolStartInfoToast();
        }
    }

    /**
     * Converts each element with the single-value overload and returns a new array of the same
     * length.
     */
    private float[] convertDipToPixSize(DisplayMetrics displayMetrics, float[] dipSize) {
        final float ret[] = new float[dipSize.length];
        int i = 0;
        for (float dipSizeEl : dipSize) {
            ret[i] = convertDipToPixSize(displayMetrics, dipSizeEl);
            i++;
        }
        return ret;
    }

    private float convertDipToPixSize(DisplayMetrics displayMetrics, float dipSize) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipSize, displayMetrics);
    }

    private void updateGeometryTransformationAndFactory(int newMapCrs) {
        // A transformation is needed only when the map CRS is not WGS84; otherwise both coordinate
        // lists share the same objects.
        if (newMapCrs != SpatialReferenceSystem.WGS84.srid) {
            this.srsTransformation = new SRSTransformation(newMapCrs, SpatialReferenceSystem.WGS84.srid);
        } else {
            this.srsTransformation = null;
        }
        // The factory is created only when null, so it keeps the SRID of the first CRS passed
        // until recycleTool sets it to null.
        if (geoFactory == null) {
            geoFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), newMapCrs);
        }
    }

    private void updatePaintProperties() {
        currentCrossPaint.setColor(Color.parseColor(currentCrossLineColor));
        currentCrossPaint.setStrokeWidth(currentCrossLineWidth);
        currentCrossPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void finishTool() {
        // The info panel is removed before the superclass finishes. The temporal layers are then
        // detached from the map and emptied, but kept for recycleTool.
        getMapView().getPanelsContainer().removePanel(infoPanel);
        super.finishTool();

        TemporalMapLayerCollection drawableLayers = getMapView().getTemporalLayers();

        if (measurePointLayer != null) {
            drawableLayers.removeLayer(measurePointLayer);
            measurePointLayer.clear();
        }

        if (measureAreaLayer != null) {
            drawableLayers.removeLayer(measureAreaLayer);
            measureAreaLayer.clear();
        }

        if (measureLineLayer != null) {
            drawableLayers.removeLayer(measureLineLayer);
            measureLineLayer.clear();
        }
    }

    /**
     * Treats missing layers (before prepareTool or after recycleTool) the same as having no
     * points.
     */
    private boolean isMeasurePointsLayerEmpty() {
        return (measurePointLayer == null) || (measurePointLayer.getRowsCount() == 0);
    }

    @Override
    public boolean isNavigationToolAllowed(MapToolType newTool) {
        // Zoom buttons and map scrolling are always allowed; any other navigation tool only in
        // navigation mode.
        return mapNavigationMode || (newTool == MapToolType.ZOOM_BUTTON)
                || (newTool == MapToolType.SCROLL_MAP);
    }

    @Override
    protected void onMapChange(int newMapCRS) {
        super.onMapChange(newMapCRS);
        // A pending drag or add is dropped, and the transformation is rebuilt for the new CRS
        // before the coordinate lists are read back from the point layer.
        resetToolSettings();
        updateGeometryTransformationAndFactory(newMapCRS);
        updateMeasureCoordsFromPointLayer();
        updateLineLayer();
        if (operationMode == OperationMode.MEASURE_AREA)
            updatePolygonLayer();
    }

    /**
     * Rebuilds both coordinate lists from the point layer rows, so the lists follow whatever
     * coordinates the layer holds after a map change.
     */
    private void updateMeasureCoordsFromPointLayer() {
        measureCoords.clear();
        measureCoordsWgs.clear();
        if (measurePointLayer != null) { // may be not ready yet, then skip it
            for (MemoryMapLayerRow<Point, Object> row : measurePointLayer.getRows()) {
                measureCoords.add(row.geometry.getCoordinate());
                if (srsTransformation != null)
                    measureCoordsWgs.add(srsTransformation.getTransformation().transform(row.geometry.getCoordinate()));
                else
                    measureCoordsWgs.add(row.geometry.getCoordinate());
            }
        }
    }

    @Override
    protected void recycleTool() {
        // cancelTool runs first so touches stop and a running tool is finished before its layers
        // are recycled and its fields set to null.
        super.recycleTool();
        cancelTool();
        if (measurePointLayer != null) {
            measurePointLayer.recycle();
            measurePointLayer = null;
        }
        if (measureAreaLayer != null) {
            measureAreaLayer.recycle();
            measureAreaLayer = null;
        }
        if (measureLineLayer != null) {
            measureLineLayer.recycle();
            measureLineLayer = null;
        }
        this.measureCoords.clear();
        this.measureCoordsWgs.clear();
        this.srsTransformation = null;
        this.selectedCoordIndex = null;
        this.geoFactory = null;
        this.fillStyle = null;
        this.selectedPointStyle = null;
        this.lineStyle = null;
        this.pointStyle = null;
        this.currentTouchPoint = null;
        this.downTouchPoint = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isRecycled())
            return false;

        // Returning false lets the map view handle the event, for example panning in navigation
        // mode.
        if (!touchHandling || mapNavigationMode) // do nothing
            return false;

        // One pointer drives add, move and tap-to-remove. A move only matters while a point is
        // selected, which happens after a touch-down that hit or added one.
        if (event.getPointerCount() == 1) {
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // first touch
            case MotionEvent.ACTION_POINTER_DOWN:
                // second touch (first touch is already processed)
                onOnePointerDown(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // pointer lifted
                onOnePointerUp(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // only one pointer down while moving
                if (selectedCoordIndex != null) {
                    onOnePointerMove(event.getX(), event.getY());
                }
                break;
            }
        } else if (event.getPointerCount() == 2) {
            // The mask test matches a pointer-down action whatever pointer index is encoded in the
            // upper bits of the action.
            if ((event.getAction() & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
                // second pointer went down - undo current modification
                undoCurrentChange();
            }
        }

        // Returns true so the map does not also pan or zoom from events the tool handled.
        return true;
    }

    private void setMapNavigationMode(boolean mapNavigationMode) {
        // Does nothing when the mode is unchanged, so the magnifier and button are only updated on
        // a real switch.
        if (this.mapNavigationMode != mapNavigationMode) {
            this.mapNavigationMode = mapNavigationMode;
            MapViewBase mapView = getMapView();
            if (mapView != null) {
                if (!(mapView instanceof MapView)) {
                    throw new IllegalStateException("Cannot perform measurements on non MapView instances");
                }
                // While navigating, the magnifier previews the map center; while measuring, it
                // previews the touch point.
                if (this.mapNavigationMode) {
                    ((MapView) mapView).getMagnifier().setPreviewSource(
                            MapViewMagnifier.PreviewSource.MAP_CENTER);
                } else {
                    ((MapView) mapView).getMagnifier().setPreviewSource(
                            MapViewMagnifier.PreviewSource.TOUCH_POINT);
                }
                updateOperationModeButtons();
            }
        }
    }

    private void updateOperationModeButtons() {
        // The mode button shows as selected while measuring and as unselected in navigation mode.
        measureModeButton.setSelected(!mapNavigationMode);
    }

    private void undoCurrentChange() {
        // In ADD_POINT mode the newest point is the last entry in all three stores, since
        // addMeasureCoord appends, so the last element of each is removed.
        if (toolMode == ToolMode.ADD_POINT) {
            if (!isMeasurePointsLayerEmpty()) {
                setSelectedCoordIndex(null);
                // remove currently added point
                measureCoords.remove(measureCoords.size() - 1);
                measureCoordsWgs.remove(measureCoordsWgs.size() - 1);
                measurePointLayer.remove(measurePointLayer.getRowsCount() - 1);
                updateLineLayer();
                if (operationMode == OperationMode.MEASURE_AREA)
                    updatePolygonLayer();
                updateRemovePointEnabled();
                resetToolSettings();
                invalidateMapView();
            }
        } else if (toolMode == ToolMode.MOVE_POINT) {
            // In MOVE_POINT mode the dragged point is put back at originalCoord in all three
            // stores, and its WGS84 copy is recomputed.
            if (selectedCoordIndex != null) {
                MemoryMapLayerRow<Point, Object> row = new MemoryMapLayerRow<Point, Object>(geoFactory.createPoint(originalCoord));
                measureCoords.set(selectedCoordIndex, originalCoord);
                if (srsTransformation != null)
                    measureCoordsWgs.set(selectedCoordIndex, srsTransformation.getTransformation().transform(originalCoord));
                else
                    measureCoordsWgs.set(selectedCoordIndex, originalCoord);
                measurePointLayer.setRow(selectedCoordIndex, row);
                setSelectedCoordIndex(null);
                updateLineLayer();
                if (operationMode == OperationMode.MEASURE_AREA)
                    updatePolygonLayer();
                resetToolSettings();
                invalidateMapView();
            }
        }
    }

    private void onOnePointerMove(float x, float y) {
        currentTouchPoint.set(x, y);
        // A drag must first move at least the search radius from touch-down; for example, with 22
        // px, a 15 px drag only redraws the crosshair and a 25 px drag starts moving the point.
        if (!isMoveEnabled) {
            // check if tool can be moved yet
            double touchDownCurrentDist = GeometryUtility.distance(downTouchPoint.x, downTouchPoint.y, x, y);
            if (touchDownCurrentDist >= searchScreenRadiusPix)
                isMoveEnabled = true;
        }
        if (isMoveEnabled) {
            // move selected point
            moveSelectedLineCoordTo(x, y);
        } else {
            invalidateMapView();
        }
    }

    private void onOnePointerUp(float x, float y) {
        // A tap is a down and up within the search radius on an existing point that was neither
        // added nor moved in this gesture; it opens the remove dialog.
        if (!isRemoveDisabled && (downTouchPoint != null) && (selectedCoordIndex != null)) {
            double touchDownCurrentDist = GeometryUtility.distance(downTouchPoint.x, downTouchPoint.y, x, y);
            if (touchDownCurrentDist <= searchScreenRadiusPix) {
                // finger touched down and up on the same point - remove selected point
                showRemoveSelectedPointDialog(selectedCoordIndex);
            }
        }
        // Every gesture ends by clearing the touch state and the selection.
        resetToolSettings();
        if (selectedCoordIndex != null) {
            setSelectedCoordIndex(null);
            invalidateMapView();
        }
    }

    /**
     * Displays popup allowing for deleting selected point
     * @param coordIndexToRemove - selected point's index
     */
    private void showRemoveSelectedPointDialog(final int coordIndexToRemove) {
        // The dialog keeps the index as it was when the dialog was created; the point is removed
        // only if the user confirms.
        MapViewBase mapView = getMapView();

        AlertDialog alertDlg = new AlertDialog.Builder(mapView.getContext())
                .setTitle(R.string.measuremaptool_confirm_remove_title)
                .setMessage(R.string.measuremaptool_confirm_remove_selected)
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeCoordAtIndex(coordIndexToRemove);
                    }
                }).setNegativeButton(R.string.cancel, null).create();
        // Touching outside the dialog dismisses it without removing anything.
        alertDlg.setCanceledOnTouchOutside(true);
        alertDlg.show();
    }

    /**
     * Reset tool settings: touch points and tool mode.
     */
    private void resetToolSettings() {
        // Clears every gesture flag and the crosshair points, and returns the tool to NONE.
        isMoveEnabled = false;
        isRemoveDisabled = false;
        downTouchPoint = null;
        originalCoord = null;
        currentTouchPoint = null;
        toolMode = ToolMode.NONE;
    }

    private void moveSelectedLineCoordTo(float x, float y) {
        if (selectedCoordIndex == null)
            return;
        if (isMeasurePointsLayerEmpty())
            return;
        // The drag position is converted to map coordinates, and the same Coordinate is written to
        // measureCoords, to the point layer and, transformed or shared, to measureCoordsWgs.
        MapPoint coordReal = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
        Coordinate coord = new Coordinate(coordReal.x, coordReal.y);
        measureCoords.set(selectedCoordIndex, coord);
        if (srsTransformation != null)
            measureCoordsWgs.set(selectedCoordIndex, srsTransformation.getTransformation().transform(coord));
        else
            measureCoordsWgs.set(selectedCoordIndex, coord);
        measurePointLayer.setGeometry(selectedCoordIndex, geoFactory.createPoint(coord));
        // The first move of a gesture on an existing point sets MOVE_POINT; dragging a just-added
        // point keeps ADD_POINT, so undo still removes it.
        if (toolMode == ToolMode.NONE)
            toolMode = ToolMode.MOVE_POINT;
        isRemoveDisabled = true;
        updateLineLayer();
        if (operationMode == OperationMode.MEASURE_AREA)
            updatePolygonLayer();
        invalidateMapView();
    }

    private void removeCoordAtIndex(int coordIndex) {
        if (isMeasurePointsLayerEmpty())
            return;
        // Selection is cleared first because indices after the removed one shift down by one.
        setSelectedCoordIndex(null);
        measureCoords.remove(coordIndex);
        measureCoordsWgs.remove(coordIndex);
        measurePointLayer.remove(coordIndex);
        updateLineLayer();
        if (operationMode == OperationMode.MEASURE_AREA)
            updatePolygonLayer();
        invalidateMapView();
    }

    private void removeAllCoords() {
        if (isMeasurePointsLayerEmpty())
            return;

        // Removing all points asks for confirmation; removing the last point does not.
        AlertDialog alertDlg = new AlertDialog.Builder(getMapView().getContext())
            .setTitle(R.string.measuremaptool_confirm_remove_title)
            .setMessage(R.string.measuremaptool_confirm_remove_all)
            .setCancelable(true)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The three point stores are cleared together so their indices stay aligned.
                    measureCoords.clear();
                    measureCoordsWgs.clear();
                    measurePointLayer.clear();

                    setSelectedCoordIndex(null);

                    updateLineLayer();
                    if (operationMode == OperationMode.MEASURE_AREA)
                        updatePolygonLayer();
                    invalidateMapView();
                    updateRemovePointEnabled();
                }
            }).create();
        alertDlg.show();
    }

    private void removeLastCoord() {
        if (isMeasurePointsLayerEmpty())
            return;

        // Selection is cleared before removal so the layer never keeps a selection on a row that
        // no longer exists.
        setSelectedCoordIndex(null);
        // remove last point
        measureCoords.remove(measureCoords.size() - 1);
        measureCoordsWgs.remove(measureCoordsWgs.size() - 1);
        measurePointLayer.remove(measurePointLayer.getRowsCount() - 1);
        updateLineLayer();
        if (operationMode == OperationMode.MEASURE_AREA) {
            updatePolygonLayer();
        }
        refreshMapView();
        updateRemovePointEnabled();
    }

    private void onOnePointerDown(float x, float y) {
        // first touch point or second one (if the first one not missed)
        setTouchDownCoords(x, y);
        MapPoint coordReal = getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
        // The screen search radius is converted to a map distance at the current scale, and the
        // nearest point within it is looked up.
        Integer foundClickedCoordIndex = measurePointLayer.findNearestGeometryIndexInRange(
                coordReal.x, coordReal.y, getMapComponent().getMapViewSettings().mapOffsetFromScreenOffset(searchScreenRadiusPix));
        setSelectedCoordIndex(foundClickedCoordIndex);
        // A miss adds a new point under the finger. A hit remembers the point's position for undo
        // and waits for a drag past the radius before moving it.
        if (foundClickedCoordIndex == null) {
            addMeasureCoord(coordReal);
        } else {
            originalCoord = measurePointLayer.getGeometry(foundClickedCoordIndex).getCoordinate();
            isMoveEnabled = false;
            invalidateMapView();
        }
    }

    /**
     * Adds new measure point received as a map coordinates and updates measure point layers.
     * @param realWorldCoord - new measure point received in map coordinates
     */
    private void addMeasureCoord(MapPoint realWorldCoord) {
        Coordinate coordinate = new Coordinate(realWorldCoord.x, realWorldCoord.y);
        // setting originalCoord to avoid problem in case of movement
        originalCoord = coordinate;
        measureCoords.add(coordinate);
        if (srsTransformation != null)
            measureCoordsWgs.add(srsTransformation.getTransformation().transform(coordinate));
        else
            measureCoordsWgs.add(coordinate);
        int newModeRowIndex = measurePointLayer.addGeometry(geoFactory.createPoint(coordinate));
        // The new row is selected so that a drag in the same gesture moves the just-added point
        // straight away, as isMoveEnabled is also true.
        setSelectedCoordIndex(newModeRowIndex); // should be last one
        toolMode = ToolMode.ADD_POINT;
        isRemoveDisabled = true;
        isMoveEnabled = true;

        updateLineLayer();
        if (operationMode == OperationMode.MEASURE_AREA)
            updatePolygonLayer();
        updateRemovePointEnabled();
        invalidateMapView();
    }

    /**
     * Displays measure area information message
     */
    private void drawMeasureAreaInfo() {
        // Area and perimeter are both computed geodesically from the WGS84 copies and shown in
        // metres and square metres, one per line.
        double areaGeodesic = MeasureHelper.measurePolygonArea(measureCoordsWgs, SpatialReferenceSystem.WGS84.srid);
        if (measureCoordsWgs.size() > 3) {
            measureCoordsWgs.remove(measureCoordsWgs.size() - 1);
        }
        double lengthGeodesic = MeasureHelper.measureLineLength(measureCoordsWgs,
                SpatialReferenceSystem.WGS84.srid);

        String areaInfo = MeasureHelper.getAreaWithUnit(getMapView().getContext(),
                areaGeodesic, AreaUnits.SQ_METER);
        String lengthInfo = MeasureHelper.getLengthWithUnit(getMapView().getContext(),
                lengthGeodesic, LengthUnits.METER);
        infoPanel.setText(lengthInfo + StringUtils.NEW_LINE + areaInfo);
    }

    /**
     * Displays measure a line information message
     */
    private void drawMeasureLineInfo() {
        Coordinate lastPoint = getLastCoordinate();
        if (lastPoint != null) {
            // bearing between the last and the penultimate point, total line length
            double abgeo = Math.toDegrees(MeasureHelper.calcAzimuthAndDistance(
                        measureCoordsWgs.get(measureCoordsWgs.size() - 1),
                        measureCoordsWgs.get(measureCoordsWgs.size() - 2)).bearing);
            double distGeodesic = MeasureHelper.measureLineLength(measureCoordsWgs,
                    SpatialReferenceSystem.WGS84.srid);
            Context context = getMapComponent().getAppContext();
            // The bearing is shown with two decimals and the degree sign, for example 45.678
            // becomes "45.68", with the total geodesic length on the next line.
            String abInfo = String.format("%.2f", abgeo) + context.getString(R.string.common_degree_sign)
                    + StringUtils.NEW_LINE + MeasureHelper.getLengthWithUnit(getMapView().getContext(),
                                    distGeodesic, LengthUnits.METER);
            infoPanel.setText(abInfo);
        }
    }

    /**
     * Centers the last measure point on the map
     */
    private boolean centerToLastCoord() {
        // Returns false when there are no points so that a long click on the mode button is not
        // consumed.
        if (isMeasurePointsLayerEmpty())
            return false;
        Coordinate coord = measurePointLayer.getLastGeometry().getCoordinate();
        getMapComponent().centerMapTo(coord.x, coord.y);
        invalidateMapView();
        return true;
    }

    private void setTouchDownCoords(float x, float y) {
        // Separate PointF instances are used so that moving currentTouchPoint leaves the
        // touch-down point unchanged.
        downTouchPoint = new PointF(x, y);
        currentTouchPoint = new PointF(x, y);
    }

    private void showToolStartInfoToast() {
        showInfoToast(R.string.measuremaptool_tool_start_info);
    }

    private void showInfoToast(int textResId) {
        Toast.makeText(getMapComponent().getAppContext(), textResId, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void stopCustomTool() {
        super.stopCustomTool();
    }

    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {
        // The toolbar is cleared and rebuilt each time. One listener instance serves both buttons
        // and tells them apart by identity.
        clearToolbar();
        if (!(mapView instanceof MapViewBaseWithToolbar)) {
            throw new IllegalStateException("Cannot add map toolbar items to non MapViewToolbar instances");
        }
        // Use same buttons for all modes
        ImageButtonOnAnyClickListener buttonOnAnyClickListener = new ImageButtonOnAnyClickListener();

        removePointButton = addImageButtonToMapToolbar((MapViewBaseWithToolbar) mapView,
                null,
                R.drawable.layer_measurement_remove_last_point,
                true,
                buttonOnAnyClickListener,
                buttonOnAnyClickListener);

        // The mode button's icon shows the measuring mode; it is created in both modes, as
        // updateOperationModeButtons uses it.
        if (operationMode == OperationMode.MEASURE_LINE) {
            measureModeButton = addImageButtonToMapToolbar((MapViewBaseWithToolbar) mapView,
                    null,
                    R.drawable.measure_line,
                    false,
                    buttonOnAnyClickListener,
                    buttonOnAnyClickListener);

        } else if (operationMode == OperationMode.MEASURE_AREA) {
            measureModeButton = addImageButtonToMapToolbar((MapViewBaseWithToolbar) mapView,
                    null,
                    R.drawable.measure_area,
                    false,
                    buttonOnAnyClickListener,
                    buttonOnAnyClickListener);
        }

        // The remove button is enabled only when points exist, and the mode button is selected
        // unless navigation mode is on.
        updateRemovePointEnabled();
        updateOperationModeButtons();
        return super.addMapToolbarItems(mapView);
    }

    @Override
    protected void removeMapToolbarItems(MapViewBaseWithToolbar mapView) {
        super.removeMapToolbarItems(mapView);
        // References are set to null so later state updates skip buttons that are no longer on the
        // toolbar.
        measureModeButton = null;
        removePointButton = null;
    }

    private void setSelectedCoordIndex(Integer coordIndex) {
        // Returns early when the index is unchanged. Otherwise the old row is deselected before
        // the new one is selected, so at most one row is marked.
        if (NumberUtils.equals(selectedCoordIndex, coordIndex))
            return;
        if (selectedCoordIndex != null) {
            measurePointLayer.setRowSelected(selectedCoordIndex, false);
        }
        selectedCoordIndex = coordIndex;
        if (selectedCoordIndex != null) {
            measurePointLayer.setRowSelected(selectedCoordIndex, true);
        }
    }

    private void updateLineLayer() {
        // A line needs two points; with fewer, the layer is emptied so drawOnMapView clears the
        // info text. The layer holds at most one row, replaced on each update.
        if (measureCoords.size() < 2) {
            measureLineLayer.clear();
        } else {
            LineString newLineString = geoFactory.createLineString(
                    measureCoords.toArray(new Coordinate[measureCoords.size()]));
            if (measureLineLayer.getRowsCount() == 0) {
                measureLineLayer.addGeometry(newLineString);
            } else {
                measureLineLayer.setGeometry(0, newLineString);
            }
        }
    }

    private void updatePolygonLayer() {
        if (measureCoords.size() < 3) {
            measureAreaLayer.clear();
        } else {
            // The array is one longer than the point list, and the extra slot is set to the first
            // point to close the ring; for example A, B, C becomes A, B, C, A. That is the four
            // coordinates a ring needs, which is why fewer than three points clear the layer.
            Coordinate[] finalMeasureCoords = measureCoords.toArray(new Coordinate[measureCoords.size() + 1]);
            finalMeasureCoords[finalMeasureCoords.length - 1] = finalMeasureCoords[0];
            LinearRing lr = geoFactory.createLinearRing(finalMeasureCoords);
            Polygon polygon = geoFactory.createPolygon(lr, null);
            if (measureAreaLayer.getRowsCount() == 0) {
                measureAreaLayer.addGeometry(polygon);
            } else {
                measureAreaLayer.setGeometry(0, polygon);
            }
        }
    }

    private void updateRemovePointEnabled() {
        // The button exists only while the toolbar items are added.
        if (removePointButton != null) {
            removePointButton.setEnabled(!isMeasurePointsLayerEmpty());
        }
    }

    /**
     * Class responsible for measure tool buttons onClick events.
     * Different actions will be performed depending on the chosen button:
     *  onLongClick for measureModeButton - center map on the last point
     *  onClick for measureModeButton - toggle map navigation mode
     *  onClick for removePointButton - remove last added point
     *  onLongClick for removePointButton - remove all points
     */
    private class ImageButtonOnAnyClickListener implements View.OnClickListener, View.OnLongClickListener {

        @Override
        public void onClick(View v) {
            // A short click on the mode button toggles navigation mode; a short click on the
            // remove button removes the last point without asking.
            if (v == measureModeButton) {
                setMapNavigationMode(!mapNavigationMode);
            } else if (v == removePointButton) {
                removeLastCoord();
            }
        }

        @Override
        public boolean onLongClick(View v) {
            boolean handled = false;
            // A long click on the mode button centers the map on the last point; a long click on
            // the remove button asks before removing all points and always counts as handled.
            if (v == measureModeButton) {
                handled = centerToLastCoord();
            } else if (v == removePointButton) {
                removeAllCoords();
                handled = true;
            }
            return handled;
        }
    }

    @Override
    public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {
        // The Back key stops the tool the same way stopCustomTool does from anywhere else.
        stopCustomTool();
    }
}
