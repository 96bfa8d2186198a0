/*
 * Draws an in-progress survey geometry on the map view's temporal layers: one marker per vertex, a
 * larger marker on the last vertex, hidden midpoint markers between neighbouring vertices, a
 * dashed outline, a half-transparent fill in polygon mode, and error rings. The constructor and
 * updateOperationMode build the layer set for the current mode, and a mode change removes the old
 * set first. updateGeometry empties every layer and refills it from the full coordinate array,
 * then marks the selected vertex again. Hit tests turn screen taps into map coordinates and return
 * row indexes that match vertex indexes. recycle removes and releases every layer.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class SurveyLayers {

    // opacity of the polygon drawn in polygon mode
    private static final int measureFillOpacity = 128; // (0...255)

    /**
     * Created in both MEASURE_LINE and MEASURE_POLYGON modes, and left null by any other mode.
     */
    private MemoryMapLayer<LineString, Object> measureLineLayer = null;
    /**
     * Created only in MEASURE_POLYGON mode, and null otherwise, which is why clearLayers checks
     * it.
     */
    private MemoryMapLayer<Polygon, Object> measurePolygonLayer = null;
    /**
     * Holds one point per vertex, in the order given to updateGeometry, so a row index here is
     * also a vertex index; its selection style draws the selected-vertex ring.
     */
    private MemoryMapLayer<Point, Object> measurePointLayer = null;
    /**
     * Gets exactly one point, the final coordinate, on each non-empty updateGeometry call.
     */
    private MemoryMapLayer<Point, Object> lastPointLayer = null;
    /**
     * Row k is the midpoint between vertex k and vertex k+1; in polygon mode one extra row closes
     * the ring.
     */
    private MemoryMapLayer<Point, Object> betweenPointsLayer = null;
	/**
	 * Collects one ring per non-null markGeometryError call until a null call or the next
	 * updateGeometry empties it.
	 */
	private MemoryMapLayer<Point, Object> geometryErrorLayer = null;

    public final MapViewBase mapView;

    /**
     * Decides which outline layers exist and how updateGeometry turns coordinates into a line or a
     * polygon.
     */
    private OperationMode operationMode;

    /**
     * Floating precision keeps coordinates exactly as given, without snapping them to a grid.
     */
    private GeometryFactory geometryFactory;


    /**
     * Vertex index currently shown as selected in measurePointLayer, or null when nothing is
     * selected.
     */
    private Integer selectedIndex = null;

    public SurveyLayers(MapViewBase mapView, OperationMode operationMode) {
        this.mapView = mapView;
        this.operationMode = operationMode;
        geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));

        // Layers are created at once, so the point layers exist as soon as the object is built.
        createMemoryLayers(operationMode);
    }



    /**
     * Update operation mode in symbology and type of inserted geometry.
     * @param operationMode
     */
    public void updateOperationMode(OperationMode operationMode) {
        // Layers are rebuilt only when the mode really changes. The new layers start empty, so the
        // drawing appears again only after the next updateGeometry call.
        if (!this.operationMode.equals(operationMode)) {
            recreateMemoryLayers(operationMode);
        }

        this.operationMode = operationMode;
    }

    /**
     * Recreate layers with proper symbology and type of inserted geometry.
     */
    private void recreateMemoryLayers(OperationMode operationMode) {
        // Removing first ensures no layer from the previous mode stays attached. For example,
        // going from polygon to line mode drops the polygon fill layer and its field becomes null.
        recycleLayers();
        createMemoryLayers(operationMode);
    }

    /**
     * Create layer with proper symbology and type of inserted geometry.
     */
    private void createMemoryLayers(OperationMode operationMode) {
        final TemporalMapLayerCollection drawableLayers = mapView.getTemporalLayers();

        // Modes not listed here get only the point layers below, with no outline or fill.
        switch (operationMode) {
            case MEASURE_POLYGON:
                initPolygonLayers(drawableLayers);
                break;
            case MEASURE_LINE:
                initLineLayers(drawableLayers);
                break;
        }


        {// Init layers for points

            {// Measure point
                PointSymbolizer measuredStylePoint = new PointSymbolizer(null, 0f, Float.MAX_VALUE);
                measuredStylePoint.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
                measuredStylePoint.setPointSize(mapView.getResources().getDimension(R.dimen.survey_point_size), null);
				measuredStylePoint.setPointColor(mapView.getResources().getColor(R.color.survey_main_color));
                // Measure selected point
                PointSymbolizer selectedStylePoint = new PointSymbolizer(null, 0f, Float.MAX_VALUE);
                selectedStylePoint.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
                // Point sizes are multiples of one base dimension: with a base of 10 px, the
                // selected ring is 15 px, the last-point marker 15 px, a midpoint 7.5 px and an
                // error ring 60 px.
                selectedStylePoint.setPointSize(mapView.getResources().getDimension(R.dimen.survey_point_size) * 1.5f, null);
                selectedStylePoint.setMarksBorderWidth(
                        mapView.getResources().getDimension(R.dimen.survey_selected_point_border_width), null);
                selectedStylePoint.setPointColor(mapView.getResources().getColor(R.color.survey_selected_point_fill));
                // Measure last measured point
                PointSymbolizer lastStylePoint = new PointSymbolizer(null, 0f, Float.MAX_VALUE);
                lastStylePoint.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
                lastStylePoint.setPointSize(mapView.getResources().getDimension(R.dimen.survey_point_size) * 1.5f, null);
                lastStylePoint.setPointColor(mapView.getResources().getColor(R.color.survey_main_color));
                // Measure middle points
                PointSymbolizer optionalStylePoint = new PointSymbolizer(null, 0f, Float.MAX_VALUE);
                optionalStylePoint.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
                optionalStylePoint.setPointSize(0.75f * mapView.getResources().getDimension(R.dimen.survey_point_size), null);
                optionalStylePoint.setMarksBorderWidth(
                        mapView.getResources().getDimension(R.dimen.survey_between_point_border_width), null);
                optionalStylePoint.setPointColor(mapView.getResources().getColor(R.color.survey_main_color));
				// geometry error
				PointSymbolizer errorStylePoint = new PointSymbolizer(null, 0f, Float.MAX_VALUE);
                errorStylePoint.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
                errorStylePoint.setPointSize(mapView.getResources().getDimension(R.dimen.survey_point_size) * 6f, null);
				errorStylePoint.setMarksBorderWidth(
                        mapView.getResources().getDimension(R.dimen.survey_between_point_border_width), null);
                errorStylePoint.setPointColor(mapView.getResources().getColor(R.color.attribute_required_error));
				// geometry error fill
				PointSymbolizer errorStyleFillPoint = new PointSymbolizer(null, 0f, Float.MAX_VALUE);
                errorStyleFillPoint.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
                errorStyleFillPoint.setPointSize(mapView.getResources().getDimension(R.dimen.survey_point_size) * 6f, null);
                errorStyleFillPoint.setPointColor(mapView.getResources().getColor(R.color.survey_error_area_fill));

                geometryErrorLayer = drawableLayers.addMemoryLayer(GeometryType.POINT, errorStylePoint);
				// The filled style is registered as this layer's selection style, so only rows
				// marked selected are drawn with it.
				geometryErrorLayer.addSelectionStyle(errorStyleFillPoint);
				
                measurePointLayer = drawableLayers.addMemoryLayer(GeometryType.POINT, measuredStylePoint);
                // The selected-vertex ring is a selection style, so setSelectedPoint only has to
                // toggle a row's selected flag.
                measurePointLayer.addSelectionStyle(selectedStylePoint);
                lastPointLayer = drawableLayers.addMemoryLayer(GeometryType.POINT, lastStylePoint);
                betweenPointsLayer = drawableLayers.addMemoryLayer(GeometryType.POINT, optionalStylePoint);
                // Midpoints start hidden and appear only after showBetweenPointsLayer(true).
                betweenPointsLayer.setVisible(false);
            }

        }

    }

    /**
     * Empties the layers but keeps them attached; the point layers are used without a null check
     * because every mode creates them.
     */
    private void clearLayers() {
        measurePointLayer.clear();
        lastPointLayer.clear();
        if (measurePolygonLayer != null) {
            measurePolygonLayer.clear();
        }
        if (measureLineLayer != null) {
            measureLineLayer.clear();
        }
        if (betweenPointsLayer != null) {
            betweenPointsLayer.clear();
        }
		if (geometryErrorLayer != null) {
            geometryErrorLayer.clear();
        }
    }

    /**
     * Mark selected vertex on map; the last point marker is hidden while the last vertex is selected.
     *
     * @param index index of selected vertex
     */
    public void setSelectedPoint(Integer index) {

        // No selection before and none requested, so there is nothing to change.
        if (index == null && selectedIndex == null) {
            //nothing to do here
            return;
        }

        if (selectedIndex != null) {
            // The old index may point past the current rows after the geometry shrank. For
            // example, if index 4 was selected and only 3 points remain, 2 >= 4 fails and the
            // deselect is skipped.
            if (measurePointLayer.getRowsCount() - 1 >= selectedIndex) {
                measurePointLayer.setRowSelected(selectedIndex, false);
            }
        }
        if (index != null) {
            measurePointLayer.setRowSelected(index, true);
            // The last-point marker is hidden while the last vertex is the selected one; with 5
            // rows, index 4 hides it and index 2 shows it.
            lastPointLayer.setVisible(index != measurePointLayer.getRowsCount() - 1);
        } else {
            lastPointLayer.setVisible(true);
        }

        selectedIndex = index;
    }
	
	
	/**
	 *  Add or remove coordinate from geometry error layer
	 */
	public void markGeometryError(Coordinate nearErrorCoordinate) {
		// Each non-null call adds another ring rather than replacing the earlier one; a null call
		// removes them all.
		if(nearErrorCoordinate != null) {
			geometryErrorLayer.addGeometry(JtsGeometryHelper.createPoint(nearErrorCoordinate.x, nearErrorCoordinate.y));
		} else {
			geometryErrorLayer.clear();
		}
	}

    /**
     * Returns coordinates of selected point of geometry or last measured otherwise if nothing is selected
     *
     * @return last coordinates added to geometry
     */
    public Coordinate getSelectedCoordinate() {
        // Returns a new Coordinate holding only x and y, so changing it never alters the layer's
        // point.
        final Coordinate lastEvent;
        if (selectedIndex != null) {
            Point pt = measurePointLayer.getGeometry(selectedIndex);
            lastEvent = new Coordinate(pt.getX(), pt.getY());
        } else {
            // With no selection, the last vertex is used; with no vertices at all, the result is
            // null.
            if (measurePointLayer.getRowsCount() > 0) {
                Point pt = measurePointLayer.getLastGeometry();
                lastEvent = new Coordinate(pt.getX(), pt.getY());
            } else {
                lastEvent = null;
            }
        }
        return lastEvent;
    }

    /**
     * Enable or disable middle points layer.
     *
     * @param visible indicate whether middle point layer should be visible on map
     */
    public void showBetweenPointsLayer(boolean visible) {
        betweenPointsLayer.setVisible(visible);
    }

    /**
     * Search in layer vertexes for snapable vertex
     *
     * @param xCord - screen X
     * @param yCord - screen Y
     * @return Index of snapable vertex
     */
    public Integer searchVertexIndex(float xCord, float yCord) {
        // The tap is converted to map coordinates, and the search radius is converted from a
        // screen dimension to map units, so the hit area stays the same size on screen at any
        // zoom.
        MapPoint point = mapView.getMapComponent().getMapViewSettings()
                .mapCoordsFromScreenCoords(xCord, yCord);

        float offsetSpace = mapView.getResources().getDimension(R.dimen.survey_point_search_radius);

        // The returned row index is also the vertex index, because measurePointLayer rows follow
        // the coordinate order.
        return measurePointLayer.findNearestGeometryIndexInRange(
                point.x, point.y,
                mapView.getMapComponent().getMapViewSettings()
                        .mapOffsetFromScreenOffset(offsetSpace));
    }

    /**
     * Reapplies geometry based on given coordinates into memory maplayers.
     *
     * @param coords coordinates to apply to layer
     */
    public void updateGeometry(Coordinate coords[]) {
        //reinsert actual measure into layers
        //remove points and polygons
        clearLayers();

        final int length = coords.length;
        // An empty array leaves every layer cleared and skips restoring the selection.
        if (length != 0) {
            // Middle points on line
            updateBetweenPointsLayer(coords);

            // last measured point
            lastPointLayer.addGeometry(geometryFactory.createPoint(coords[length - 1]));
            // Measuring in polygon mode
            switch (operationMode) {
                case MEASURE_POLYGON:
                    // The polygon needs the mode's minimum vertex count. Its ring is closed by
                    // appending a copy of the first coordinate, so A,B,C becomes A,B,C,A, which
                    // JTS requires for a polygon shell.
                    if (coords.length >= operationMode.minPoints) {
                        Coordinate[] coords2 = new Coordinate[coords.length + 1];
                        System.arraycopy(coords, 0, coords2, 0, coords.length);
                        coords2[coords2.length - 1] = new Coordinate(coords[0]);
                        measurePolygonLayer.addGeometry(geometryFactory.createPolygon(coords2));
                    }
                    // In polygon mode the open outline uses line mode's own minimum, so it can
                    // appear before the fill does; it is not closed back to the first vertex.
                    if (coords.length >= OperationMode.MEASURE_LINE.minPoints) {
                        measureLineLayer.addGeometry(geometryFactory.createLineString(coords));
                    }
                    break;
                case MEASURE_LINE:
                    if (coords.length >= operationMode.minPoints) {
                        measureLineLayer.addGeometry(geometryFactory.createLineString(coords));
                    }
                    break;
            }
            // The point rows were just rebuilt, so the selection is marked again on the new rows,
            // and the last-marker visibility is worked out again for the new vertex count.
            if (selectedIndex != null) {
                setSelectedPoint(selectedIndex);
            }
        }
    }

    /**
     * Add points and calculate in-between points for given coordinates.
     *
     * @param coords coordinates to apply to layer
     */
    private void updateBetweenPointsLayer(Coordinate coords[]) {
        // Vertices and midpoints are filled in one pass, so midpoint row i-1 is placed when vertex
        // i is added.
        for (int i = 0; i < coords.length; i++) {
            measurePointLayer.addGeometry(geometryFactory.createPoint(coords[i]));

            if (i > 0) {
                betweenPointsLayer.addGeometry(
                        JtsGeometryHelper.getAverageFromCoords(new Coordinate[]{coords[i - 1], coords[i]}));
            }
        }
        // The closing midpoint, between the last and first vertex, is added only in polygon mode
        // with more than two vertices. For example, with 3 vertices this gives midpoint rows 0 and
        // 1 plus closing row 2.
        if (OperationMode.MEASURE_POLYGON.equals(operationMode) && coords.length > 2) {
            betweenPointsLayer.addGeometry(
                    JtsGeometryHelper.getAverageFromCoords(
                            new Coordinate[]{coords[coords.length - 1], coords[0]}));
        }
    }

    /**
     * Get between point index and coordinate under given screen XY position.
     *
     * @param x X position in screen to search for
     * @param y Y position in screen to search for
     * @return Pair where <code>Pair.first</code> is index in measurePointLayer and <code>Pair.second</code>
     * is coordinates of between point pointed by screen position.<br />
     */
    public Pair<Integer, Coordinate> getBetweenPoint(float x, float y) {
        final MapPoint point = mapView.getMapComponent().getMapViewSettings()
                .mapCoordsFromScreenCoords(x, y);

        final float offsetSpace = mapView.getResources().getDimension(R.dimen.survey_point_search_radius);

        // Midpoint rows are searched with the same screen-sized radius as vertices.
        final Integer index = betweenPointsLayer.findNearestGeometryIndexInRange(
                point.x, point.y,
                mapView.getMapComponent().getMapViewSettings()
                        .mapOffsetFromScreenOffset(offsetSpace));

        final Pair<Integer, Coordinate> pair;
        if (index == null) {
            pair = null;
        } else {
            final Point pt = betweenPointsLayer.getGeometry(index);
            // Midpoint k lies on the segment from vertex k to vertex k+1, so k+1 is where a new
            // vertex would split that segment. With 4 vertices in polygon mode, the closing
            // midpoint (row 3) yields 4, after the last vertex.
            pair = new Pair<Integer, Coordinate>(index + 1, new Coordinate(pt.getX(), pt.getY()));
        }
        return pair;
    }

    /**
     * Initialize layers necessary for measure polygon - polygon layer (including symbology), line layer (including symbology).
     *
     * @param drawableLayers layers collection to attach the layers to
     */
    private void initPolygonLayers(TemporalMapLayerCollection drawableLayers) {
        //temporal layers initialization
        // Measure polygon area
        PolygonSymbolizer measuredStylePolygon = new PolygonSymbolizer(null, 0f, Float.MAX_VALUE);
        Fill fill = new Fill();
        fill.setFillColor(mapView.getResources().getColor(R.color.survey_polygon_fill));
        fill.setFillOpacity(measureFillOpacity);
        measuredStylePolygon.setFill(fill);

        // Measure line
        LineSymbolizer measuredStyleLine = new LineSymbolizer(null, 0f, Float.MAX_VALUE);
        Stroke stroke = new Stroke();
        // Dashed outline with 8 units drawn and 2 units of gap, repeating.
        stroke.setStrokeDashArray(new float[]{8f, 2f});
        stroke.setStrokeColor(mapView.getResources().getColor(R.color.survey_main_color));
        stroke.setStrokeWidth(mapView.getResources().getDimension(R.dimen.survey_line_width));
        measuredStyleLine.setStroke(stroke);

        // The polygon layer is added before the line layer; both are attached before the point
        // layers that createMemoryLayers adds next.
        measurePolygonLayer = drawableLayers.addMemoryLayer(GeometryType.POLYGON, measuredStylePolygon);
        measureLineLayer = drawableLayers.addMemoryLayer(GeometryType.LINESTRING, measuredStyleLine);
    }

    /**
     * Initialize layers necessary for measure line - line layer (including symbology).
     *
     * @param drawableLayers layers collection to attach the layers to
     */
    private void initLineLayers(TemporalMapLayerCollection drawableLayers) {
        // Measure line
        LineSymbolizer measuredStyleLine = new LineSymbolizer(null, 0f, Float.MAX_VALUE);
        Stroke stroke = new Stroke();
        // Same dashed style as the polygon-mode outline, so both modes draw the line the same way.
        stroke.setStrokeDashArray(new float[]{8f, 2f});
        stroke.setStrokeColor(mapView.getResources().getColor(R.color.survey_main_color));
        stroke.setStrokeWidth(mapView.getResources().getDimension(R.dimen.survey_line_width));
        measuredStyleLine.setStroke(stroke);

        measureLineLayer = drawableLayers.addMemoryLayer(GeometryType.LINESTRING, measuredStyleLine);
    }

    /**
     * Remove and recycle all managed layers
     */
    private void recycleLayers() {
        // Each layer is removed from the collection before it is recycled, and its field is set to
        // null so the null checks in clearLayers and the next createMemoryLayers start clean.
        final TemporalMapLayerCollection drawableLayers = mapView.getTemporalLayers();
        if (measurePointLayer != null) {
            drawableLayers.removeLayer(measurePointLayer);
            measurePointLayer.recycle();
            measurePointLayer = null;
        }
        if (lastPointLayer != null) {
            drawableLayers.removeLayer(lastPointLayer);
            lastPointLayer.recycle();
            lastPointLayer = null;
        }
        if (measurePolygonLayer != null) {
            drawableLayers.removeLayer(measurePolygonLayer);
            measurePolygonLayer.recycle();
            measurePolygonLayer = null;
        }
        if (measureLineLayer != null) {
            drawableLayers.removeLayer(measureLineLayer);
            measureLineLayer.recycle();
            measureLineLayer = null;
        }
        if (betweenPointsLayer != null) {
            drawableLayers.removeLayer(betweenPointsLayer);
            betweenPointsLayer.recycle();
            betweenPointsLayer = null;
        }
		if (geometryErrorLayer != null) {
            drawableLayers.removeLayer(geometryErrorLayer);
            geometryErrorLayer.recycle();
            geometryErrorLayer = null;
        }

    }

    /**
     * Removes and releases all layers; the map view itself is not changed beyond its temporal
     * layer collection.
     */
    public void recycle() {
        recycleLayers();
    }

    /**
     * Converts a density-independent value to pixels; at density 2, 10 dp gives 20 px. Without
     * display metrics the value is returned unchanged.
     */
    private float calculateDipValue(DisplayMetrics displayMetrics, float rawValue) {
        if (displayMetrics != null) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rawValue, displayMetrics);
        } else {
            return rawValue;
        }
    }
}
