/*
 * Draws and drives on-map handles for editing a survey geometry through a bounding polygon:
 * handles beyond each edge and corner, a centre crosshair with arrowheads, and a dashed line
 * ending in a rotation dot, all kept in temporary memory layers of the map view. Touch handlers
 * first hit-test a screen point against these marks (isMovePoint, isRotatePoint, isResizePoint),
 * then move, rotate or resize the polygon and report each change to the registered SurveyComm. The
 * polygon, its centre, the optional fixed area and shape, and the offsets in map units are shared
 * state that every rebuild reads. Layers exist from construction, registerSurveyComm must come
 * before any move, rotate or resize, and recycle removes the layers again.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.util.AffineTransformation;
import com.vividsolutions.jts.geom.util.GeometryEditor;

import java.util.ArrayList;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ObjectModeHelper;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;

/**
 * Listens for map scale changes because every offset is kept in map units and has to be recomputed
 * when the scale changes.
 */
public class SurveyManualEditGui implements
		MapViewSettings.OnScaleChangeListener {

	/**
	 * Bundle keys that onSaveInstanceState and onRestoreInstanceState must share.
	 */
	private static final String		OBJECT_EDIT_GUI_CENTER_POINT		= "objectEditGuiCenterPoint";

	private static final String		OBJECT_EDIT_GUI_SHAPE				= "objectEditGuiShape";

	private static final String		OBJECT_EDIT_GUI_AREA				= "objectEditGuiArea";

	private static final String		OBJECT_EDIT_GUI_EXTENT				= "objectEditGuiExtent";

	/**
	 * Length in dp added to the handle gap to give the distance from the top handle to the
	 * rotation dot.
	 */
	private static final int		ROTATE_DOT_OFFSET					= 40;

	private static final String		COLOR_BLACK							= "#000000";

	private static final String		COLOR_L_BLUE						= "#B3B3FC";

	/**
	 * Touch tolerance in dp: a touch this close to the rotation dot or to an active handle counts
	 * as a hit.
	 */
	private static final int		TOUCH_POINT_OFFSET					= 18;

	/**
	 * Gap in dp that pushes each handle outward from the polygon edge.
	 */
	private static final int		MOVE_POINT_OFFSET					= 45;

	/**
	 * Half the side, in dp, of the square that the crosshair diagonals span around the centre.
	 */
	private static final int		CROSSHAIR_LENGTH					= 15;

	/**
	 * Holds the four edge handles, but only while a fixed area is set, and only these handles can
	 * start a resize. Each mark has two layers: the first is drawn black and larger, the second
	 * light blue and smaller.
	 */
	private MemoryMapLayer<Point, Object>		selectedObjectActiveB				= null;

	private MemoryMapLayer<Point, Object>		selectedObjectActiveF				= null;

	/**
	 * Holds the four corner handles, or all eight handles when no area is fixed. These are drawn
	 * at opacity 75.
	 */
	private MemoryMapLayer<Point, Object>		selectedObjectInactiveB				= null;

	private MemoryMapLayer<Point, Object>		selectedObjectInactiveF				= null;

	/**
	 * Holds the four arrowheads and then the two diagonals that initCrossLines builds. Its extent
	 * is the hit area for moving.
	 */
	private MemoryMapLayer<LineString, Object>	crossLayerB							= null;

	private MemoryMapLayer<LineString, Object>	crossLayerF							= null;

	private MemoryMapLayer<Point, Object>		rotateDotB							= null;

	private MemoryMapLayer<Point, Object>		rotateDotF							= null;

	/**
	 * Holds a single dashed line from the top handle outward. Its second coordinate is where the
	 * rotation dot sits.
	 */
	private MemoryMapLayer<LineString, Object>	rotateLine							= null;

	private SurveyComm				surveyComm							= null;

	private MapViewBase mapView = null;

	/**
	 * Centre of the crosshair and pivot for rotation. initCrossLines updates it only when it is
	 * given a border.
	 */
	private MapPoint				centerPoint							= null;

	private GeometryShape			resizeShape							= null;

	/**
	 * Area to keep while resizing. Null or -1 lets each side move freely.
	 */
	private Double					resizeArea							= null;

	/**
	 * Last absolute angle from the centre to the finger. It is also passed to expandGeometry on
	 * resize.
	 */
	private double					geometryAngle						= 0.0;

	private double					diffAngle							= 0.0;

	/**
	 * Angle seen on the previous rotate call, so each call applies only the change since then.
	 */
	private double					lastAngle							= 0.0;

	/**
	 * Distance from the top handle to the rotation dot, equal to marksOffset plus
	 * ROTATE_DOT_OFFSET, in map units once calcOffsets has run.
	 */
	private float					marksLineLength;

	private float					crosshairLength;

	private float					marksOffset;

	/**
	 * Handle picked on the first resize call of a drag. It stays fixed until clearTouchPoint, so
	 * the same side keeps resizing even if the finger drifts away from it.
	 */
	ResizePoints					lastResizePoint;

	private float					fingerOffset;

	/**
	 * Editing frame whose first four ring coordinates are treated here as left-bottom, left-top,
	 * right-top and right-bottom. Every edit replaces the polygon and keeps its SRID.
	 */
	private Polygon	geometryExtent;

	/**
	 * Initialisation must run in this order: layers first, because initMovementMarks clears and
	 * fills them; offsets next, because handle placement uses them. surveyComm is still null here,
	 * so the first build skips the map refresh.
	 */
	public SurveyManualEditGui(MapViewBase mapView, Polygon geometyExtent) {
		this.mapView = mapView;
		this.mapView.getMapComponent().getMapViewSettings()
				.addOnScaleChangeListener(this);
		// The map's SRID is set on the given polygon, so later map-unit calculations and saved
		// state carry it.
		geometryExtent = geometyExtent;
		geometryExtent.setSRID(mapView.getMapComponent().getMapViewSettings()
				.getMapReferenceSystem().getSRID());
		final DisplayMetrics metrics = mapView.getResources()
				.getDisplayMetrics();

		initLayers(metrics);
		calcOffsets(metrics);
		initMovementMarks(metrics, geometyExtent);
	}

	/**
	 * The shape and area are written only when set, and the polygon and centre are always written.
	 */
	public void onSaveInstanceState(Bundle outBundle) {
		outBundle
		.putParcelable(OBJECT_EDIT_GUI_CENTER_POINT, centerPoint);
		outBundle
		.putSerializable(OBJECT_EDIT_GUI_EXTENT, geometryExtent);
		if (resizeShape != null) {
			outBundle
					.putSerializable(OBJECT_EDIT_GUI_SHAPE, resizeShape);
		}
		if (resizeArea != null) {
			outBundle.putDouble(OBJECT_EDIT_GUI_AREA, resizeArea);
		}
	}

	public void onRestoreInstanceState(Bundle inState) {
		centerPoint = inState
				.getParcelable(OBJECT_EDIT_GUI_CENTER_POINT);
		geometryExtent = (Polygon)inState.getSerializable(OBJECT_EDIT_GUI_EXTENT);
		// Shape and area are restored only when both keys are present. In that case the marks are
		// rebuilt without moving the view, and the restored area also decides which handles are
		// active.
		if (inState.containsKey(OBJECT_EDIT_GUI_SHAPE) && inState.containsKey(OBJECT_EDIT_GUI_AREA)) {
			updateShapeProperties((GeometryShape) inState
					.getSerializable(OBJECT_EDIT_GUI_SHAPE), inState
					.getDouble(OBJECT_EDIT_GUI_AREA), false);
		}
	}

	/**
	 * Stores the callback and redraws at once so marks built before registration appear.
	 */
	public void registerSurveyComm(SurveyComm surveyComm) {
		this.surveyComm = surveyComm;
		this.surveyComm.invalidateMap();
	}

	/**
	 * Setting a non-null area here switches the edge handles to active. Setting null leaves all
	 * handles inactive, so resizing is disabled.
	 */
	public void updateShapeProperties(GeometryShape geometryShape,
			Double geometrySize, boolean scrollTo) {
		clearLayers();
		resizeArea = geometrySize;
		resizeShape = geometryShape;
		DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
		initMovementMarks(metrics, geometryExtent);
		// The view is fitted to the polygon first and the marks are rebuilt for it. The view is
		// then fitted to the inactive handles, which include the corner handles outside the
		// polygon, so every handle stays in view.
		if (scrollTo) {
			mapView.getMapComponent().setMapExtent(
					JtsGeometryHelper.getMapExtent(geometryExtent), -1);
			initMovementMarks(metrics, geometryExtent);
			mapView.getMapComponent().setMapExtent(
					selectedObjectInactiveB.getExtent(), -1);
		}
	}

	/**
	 * Every mark layer is emptied and rebuilt from the given polygon and the current offsets.
	 * Callers use this after a resize, a shape change or a scale change, rather than shifting
	 * marks in place.
	 */
	private void initMovementMarks(final DisplayMetrics metrics,
			Polygon geometryExtent) {
		crossLayerB.clear();
		crossLayerF.clear();
		rotateLine.clear();
		rotateDotB.clear();
		rotateDotF.clear();
		selectedObjectActiveB.clear();
		selectedObjectActiveF.clear();
		selectedObjectInactiveF.clear();
		selectedObjectInactiveB.clear();
		
		// The list holds the four edge handles at indices 0 to 3 and the four corner handles at
		// indices 4 to 7, so the split below depends on this order.
		ArrayList<Point> rectPoints = initRectsBoundries(geometryExtent);
		// Without a fixed area, none of the eight handles is active. With one, only the edge
		// handles can be grabbed, and the corners are only shown.
		if (resizeArea == null) {
			selectedObjectInactiveB.addAllGeometries(rectPoints);
			selectedObjectInactiveF.addAllGeometries(rectPoints);
		} else {
			for(int i =0; i<4; i++){
				selectedObjectActiveB.addGeometry(rectPoints.get(i));
				selectedObjectActiveF.addGeometry(rectPoints.get(i));
			}
			for(int i =4; i<rectPoints.size();i++){
				selectedObjectInactiveB.addGeometry(rectPoints.get(i));
				selectedObjectInactiveF.addGeometry(rectPoints.get(i));
			}
		}

		// initCrossLines also recentres centerPoint on the polygon's centroid.
		ArrayList<LineString> crossLines = initCrossLines(metrics, geometryExtent);
		crossLayerB.addAllGeometries(crossLines);
		crossLayerF.addAllGeometries(crossLines);
		// The rotate line must be built after the handles, since it starts at the top handle. The
		// dot is read from the rotate line's end, so it comes after that.
		rotateLine.addGeometry(initRotateLine(geometryExtent));
		// rotateDotB was cleared at the top of this method, so the dot is rebuilt each time at the
		// new line end.
		if (rotateDotB.getRowsCount() == 0) {
			Point rotateDot = initRotateDot();
			rotateDotB.addGeometry(rotateDot);
			rotateDotF.addGeometry(rotateDot);
		}
		
		if (surveyComm != null) {
			surveyComm.invalidateMap();
		}
	}

	/**
	 * Ends a resize drag, so the next resize call picks its handle again.
	 */
	public void clearTouchPoint() {
		lastResizePoint = null;
	}

	/**
	 * Reads the second coordinate of the first rotate line, so the rotate line layer must not be
	 * empty.
	 */
	private Point initRotateDot() {
		return new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING))
				.createPoint(rotateLine.getGeometry(0).getCoordinateN(1));
	}

	/**
	 * The line starts at the top handle and is extended away from the centroid by marksLineLength.
	 * The active layer is used when it has handles, otherwise the inactive one, and both hold edge
	 * handles at the same indices.
	 */
	private LineString initRotateLine(Polygon border) {

		Coordinate centroid = JtsGeometryHelper.createCoordinate(border.getCentroid());
		Coordinate beginning;
		if(selectedObjectActiveB.getRowsCount()>0){
			beginning = JtsGeometryHelper.createCoordinate(selectedObjectActiveB
					.getGeometry(ResizePoints.TOP.id));
		}
		else {
			beginning = JtsGeometryHelper.createCoordinate(selectedObjectInactiveB
					.getGeometry(ResizePoints.TOP.id));			
		}
		// The end distance is the handle's distance from the centroid plus marksLineLength. For
		// example, a handle 30 units out with a line length of 20 gives 50.
		Coordinate end = ObjectModeHelper.getThirdCoord(centroid, beginning,
				JtsGeometryHelper.getDistanceBetween(centroid, beginning)
						+ marksLineLength);

		return new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING))
				.createLineString(new Coordinate[] { beginning, end });

	}

	/**
	 * Builds six lines: four corner arrowheads and then two diagonals, all around centerPoint.
	 * With a null border the old centerPoint is kept, which rotation relies on so the crosshair
	 * stays at the pivot.
	 */
	private ArrayList<LineString> initCrossLines(DisplayMetrics metrics, Geometry border) {
		GeometryFactory geometryFactory = new GeometryFactory(
				new PrecisionModel(PrecisionModel.FLOATING));
		if(border!=null)
			centerPoint = JtsGeometryHelper.createMapPoint(border
				.getCentroid());
		
		// Corners of a square of half-side crosshairLength. For a centre of (100,100) and a
		// half-side of 10, leftBottom is (90,90) and rightTop is (110,110).
		Coordinate leftBottom = new Coordinate(centerPoint.x
				- crosshairLength, centerPoint.y - crosshairLength);
		Coordinate rightBottom = new Coordinate(centerPoint.x
				+ crosshairLength, centerPoint.y - crosshairLength);
		Coordinate leftTop = new Coordinate(centerPoint.x - crosshairLength,
				centerPoint.y + crosshairLength);
		Coordinate rightTop = new Coordinate(centerPoint.x + crosshairLength,
				centerPoint.y + crosshairLength);

		// Arrowhead arms are 3 dp and 8 dp, converted to map units so they keep their screen size
		// at any scale.
		double aoffset = getLengthInMapUnits(calculateDipValue(metrics,
				(float) 3));
		double alength = getLengthInMapUnits(calculateDipValue(metrics,
				(float) 8));

		ArrayList<LineString> lines = new ArrayList<LineString>();
		
		LineString line1 = geometryFactory
				.createLineString(new Coordinate[] { leftBottom, rightTop });
		LineString line2 = geometryFactory
				.createLineString(new Coordinate[] { leftTop, rightBottom });

		// Each arrowhead has its tip at a crosshair corner and two arms pointing back toward the
		// centre. At leftTop (90,110) with aoffset 1 and alength 3, the points are (91,107),
		// (90,110) and (93,109).
		LineString arrow1 = geometryFactory
				.createLineString(new Coordinate[] {
						new Coordinate(leftTop.x + aoffset, leftTop.y - alength),
						leftTop,
						new Coordinate(leftTop.x + alength, leftTop.y
								- aoffset) });
		LineString arrow2 = geometryFactory
				.createLineString(new Coordinate[] {
						new Coordinate(rightTop.x - alength, rightTop.y
								- aoffset),
						rightTop,
						new Coordinate(rightTop.x - aoffset, rightTop.y
								- alength) });
		LineString arrow3 = geometryFactory
				.createLineString(new Coordinate[] {
						new Coordinate(rightBottom.x - alength,
								rightBottom.y + aoffset),
						rightBottom,
						new Coordinate(rightBottom.x - aoffset, rightBottom.y
								+ alength) });
		LineString arrow4 = geometryFactory
				.createLineString(new Coordinate[] {
						new Coordinate(leftBottom.x + aoffset, leftBottom.y
								+ alength),
						leftBottom,
						new Coordinate(leftBottom.x + alength,
								leftBottom.y + aoffset) });

		// Arrowheads are added before the diagonals. Both cross layers receive this same list.
		lines.add(arrow1);
		lines.add(arrow2);
		lines.add(arrow3);
		lines.add(arrow4);
		lines.add(line1);
		lines.add(line2);

		return lines;
	}

	/**
	 * Places one handle beyond the midpoint of each of the four ring edges, then a corner handle
	 * derived from the centroid and the two neighbouring edge handles. The polygon needs at least
	 * four distinct ring coordinates.
	 */
	private ArrayList<Point> initRectsBoundries(Polygon border){
		
		ArrayList<Point> points = new ArrayList<Point>();
		Coordinate[] corners = new Coordinate[4];		
		Coordinate[] edges = new Coordinate[4];
		Coordinate[] borderCoords = border.getCoordinates();
		double distFromCenter;
		Coordinate tempCoord;
		Coordinate centroid = JtsGeometryHelper.createCoordinate(border.getCentroid());
		
		// The distance from the centroid to the edge midpoint, plus marksOffset, sets how far out
		// along that direction the handle is placed. For example, a midpoint 40 units from the
		// centroid with a 12 unit gap gives 52.
		distFromCenter = JtsGeometryHelper.getDistanceBetween(centroid,
				ObjectModeHelper.getCenterCoord(borderCoords[0],borderCoords[1]));
		distFromCenter += marksOffset;

		tempCoord = ObjectModeHelper.getThirdCoord(centroid,
				ObjectModeHelper.getCenterCoord(borderCoords[0],borderCoords[1]), distFromCenter);
		edges[0] = tempCoord;

		distFromCenter = JtsGeometryHelper.getDistanceBetween(centroid,
				ObjectModeHelper.getCenterCoord(borderCoords[1],borderCoords[2]));
		distFromCenter += marksOffset;

		tempCoord = ObjectModeHelper.getThirdCoord(centroid,
				ObjectModeHelper.getCenterCoord(borderCoords[1],borderCoords[2]), distFromCenter);
		edges[1] = tempCoord;

		distFromCenter = JtsGeometryHelper.getDistanceBetween(centroid,
				ObjectModeHelper.getCenterCoord(borderCoords[2],borderCoords[3]));
		distFromCenter += marksOffset;

		tempCoord = ObjectModeHelper.getThirdCoord(centroid,
				ObjectModeHelper.getCenterCoord(borderCoords[2],borderCoords[3]), distFromCenter);
		edges[2] = tempCoord;

		distFromCenter = JtsGeometryHelper.getDistanceBetween(centroid,
				ObjectModeHelper.getCenterCoord(borderCoords[3],borderCoords[0]));
		distFromCenter += marksOffset;

		tempCoord = ObjectModeHelper.getThirdCoord(centroid,
				ObjectModeHelper.getCenterCoord(borderCoords[3],borderCoords[0]), distFromCenter);
		edges[3] = tempCoord;

		// Edge handles come first, in the order of ring edges 0–1, 1–2, 2–3 and 3–0. Other code
		// indexes this list and the active layer by position.
		points.add(JtsGeometryHelper.createPoint(edges[0].x, edges[0].y));
		points.add(JtsGeometryHelper.createPoint(edges[1].x, edges[1].y));
		points.add(JtsGeometryHelper.createPoint(edges[2].x, edges[2].y));
		points.add(JtsGeometryHelper.createPoint(edges[3].x, edges[3].y));
		
		// Each corner handle is built from the centroid and the two edge handles next to that
		// corner.
		corners[0] = ObjectModeHelper.getFourth(centroid, edges[3], edges[0]);
		corners[1] = ObjectModeHelper.getFourth(centroid, edges[1], edges[0]);
		corners[2] = ObjectModeHelper.getFourth(centroid, edges[1], edges[2]);
		corners[3] = ObjectModeHelper.getFourth(centroid, edges[3], edges[2]);
		
		points.add(JtsGeometryHelper.createPoint(corners[0].x, corners[0].y));
		points.add(JtsGeometryHelper.createPoint(corners[1].x, corners[1].y));
		points.add(JtsGeometryHelper.createPoint(corners[2].x, corners[2].y));
		points.add(JtsGeometryHelper.createPoint(corners[3].x, corners[3].y));
		
		return points;
		
	}
	
	/**
	 * Converts dp to pixels, then pixels to map units at the current view. The rotate line length
	 * is summed in pixels before converting: at density 2 it is 80 + 90 = 170 px.
	 */
	private void calcOffsets(DisplayMetrics metrics) {
		marksOffset = calculateDipValue(metrics, MOVE_POINT_OFFSET);
		marksLineLength = calculateDipValue(metrics, ROTATE_DOT_OFFSET)
				+ marksOffset;
		crosshairLength = calculateDipValue(metrics, CROSSHAIR_LENGTH);
		fingerOffset = calculateDipValue(metrics, TOUCH_POINT_OFFSET);
		// Every length from here on is in map units, so the comparisons and geometry elsewhere use
		// the map's coordinate space.
		fingerOffset = getLengthInMapUnits(fingerOffset);
		crosshairLength = getLengthInMapUnits(crosshairLength);
		marksOffset = getLengthInMapUnits(marksOffset);
		marksLineLength = getLengthInMapUnits(marksLineLength);
	}

	/**
	 * Creates nine memory layers with styles sized in dp. Each mark pairs a black style with a
	 * smaller light blue style of the same shape.
	 */
	private void initLayers(DisplayMetrics metrics) {

		// line styles
		LineSymbolizer crossStyleB = new LineSymbolizer(null, 0,
				Float.MAX_VALUE);
		Stroke arrowsStyle = new Stroke();
		arrowsStyle.setStrokeJoinType(Paint.Join.BEVEL.toString());
		arrowsStyle.setStrokeCapType(Paint.Cap.ROUND.toString());
		arrowsStyle.setStrokeColor(COLOR_BLACK);
		arrowsStyle.setStrokeWidth(calculateDipValue(metrics, 4));
		crossStyleB.setStroke(arrowsStyle);

		LineSymbolizer crossStyleF = new LineSymbolizer(null, 0, Float.MAX_VALUE);
		Stroke arrowsStyleF = new Stroke();
		arrowsStyleF.setStrokeJoinType(Paint.Join.BEVEL.toString());
		arrowsStyleF.setStrokeCapType(Paint.Cap.ROUND.toString());
		arrowsStyleF.setStrokeColor(COLOR_L_BLUE);
		arrowsStyleF.setStrokeWidth(calculateDipValue(metrics, (float) 1.5));
		crossStyleF.setStroke(arrowsStyleF);

		LineSymbolizer rotateLineStyle = new LineSymbolizer(null, 0,
				Float.MAX_VALUE);
		Stroke dashedLine = new Stroke();
		dashedLine.setStrokeColor(COLOR_BLACK);
		// Dashes of 8 followed by gaps of 4 make the rotate line dashed.
		dashedLine.setStrokeDashArray(new float[] { 8, 4 });
		dashedLine.setStrokeWidth(calculateDipValue(metrics, 1));
		rotateLineStyle.setStroke(dashedLine);

		// point styles

		PointSymbolizer rotateDotStyleB = new PointSymbolizer(null, 0,
				Float.MAX_VALUE);
		rotateDotStyleB.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		rotateDotStyleB.setPointSize(calculateDipValue(metrics, 18), null);
		rotateDotStyleB.setMarksBorderWidth(calculateDipValue(metrics, 2),
				metrics);
		rotateDotStyleB.setPointColor(COLOR_BLACK);

		PointSymbolizer rotateDotStyleF = new PointSymbolizer(null, 0,
				Float.MAX_VALUE);
		rotateDotStyleF.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		rotateDotStyleF.setPointSize(calculateDipValue(metrics, 15), null);
		rotateDotStyleF.setMarksBorderWidth(calculateDipValue(metrics, 2),
				metrics);
		rotateDotStyleF.setPointColor(COLOR_L_BLUE);

		PointSymbolizer selectedObjectStyleActiveB = new PointSymbolizer(
				null, 0, Float.MAX_VALUE);
		selectedObjectStyleActiveB.setPointStyle(PointSymbolizer.Marks.SQUARE);
		selectedObjectStyleActiveB.setPointSize(
				calculateDipValue(metrics, 14), null);
		selectedObjectStyleActiveB.setMarksBorderWidth(
				calculateDipValue(metrics, 2), metrics);
		selectedObjectStyleActiveB.setPointColor(COLOR_BLACK);

		PointSymbolizer selectedObjectStyleActiveF = new PointSymbolizer(
				null, 0, Float.MAX_VALUE);
		selectedObjectStyleActiveF.setPointStyle(PointSymbolizer.Marks.SQUARE);
		selectedObjectStyleActiveF.setPointSize(
				calculateDipValue(metrics, 11), null);
		selectedObjectStyleActiveF.setMarksBorderWidth(
				calculateDipValue(metrics, 2), metrics);
		selectedObjectStyleActiveF.setPointColor(COLOR_L_BLUE);

		PointSymbolizer selectedObjectStyleInactiveB = new PointSymbolizer(
				null, 0, Float.MAX_VALUE);
		// Inactive handles are partly transparent, so they look different from grabbable ones.
		selectedObjectStyleInactiveB.setPointOpacity(75);
		selectedObjectStyleInactiveB
				.setPointStyle(PointSymbolizer.Marks.SQUARE);
		selectedObjectStyleInactiveB.setPointSize(
				calculateDipValue(metrics, 14), null);
		selectedObjectStyleInactiveB.setMarksBorderWidth(
				calculateDipValue(metrics, 2), metrics);
		selectedObjectStyleInactiveB.setPointColor(COLOR_BLACK);

		PointSymbolizer selectedObjectStyleInactiveF = new PointSymbolizer(
				null, 0, Float.MAX_VALUE);
		selectedObjectStyleInactiveF.setPointOpacity(75);
		selectedObjectStyleInactiveF
				.setPointStyle(PointSymbolizer.Marks.SQUARE);
		selectedObjectStyleInactiveF.setPointSize(
				calculateDipValue(metrics, 11), null);

		selectedObjectStyleInactiveF.setMarksBorderWidth(
				calculateDipValue(metrics, 2), metrics);
		selectedObjectStyleInactiveF.setPointColor(COLOR_L_BLUE);

		// All layers belong to the map view's temporary layer collection, and recycle removes them
		// from it again.
		TemporalMapLayerCollection temporalLayers = mapView
				.getTemporalLayers();
		crossLayerB = temporalLayers.addMemoryLayer(GeometryType.LINESTRING,
				crossStyleB);
		crossLayerF = temporalLayers.addMemoryLayer(GeometryType.LINESTRING,
				crossStyleF);
		rotateLine = temporalLayers.addMemoryLayer(GeometryType.LINESTRING,
				rotateLineStyle);

		selectedObjectActiveB = temporalLayers.addMemoryLayer(
				GeometryType.POINT, selectedObjectStyleActiveB);
		selectedObjectActiveF = temporalLayers.addMemoryLayer(
				GeometryType.POINT, selectedObjectStyleActiveF);
		
		selectedObjectInactiveB = temporalLayers.addMemoryLayer(
				GeometryType.POINT, selectedObjectStyleInactiveB);
		selectedObjectInactiveF = temporalLayers.addMemoryLayer(
				GeometryType.POINT, selectedObjectStyleInactiveF);

		rotateDotB = temporalLayers.addMemoryLayer(GeometryType.POINT,
				rotateDotStyleB);
		rotateDotF = temporalLayers.addMemoryLayer(GeometryType.POINT,
				rotateDotStyleF);

	}

	/**
	 * Shifts marks by (x, y) when given, or applies the transformation when given, instead of
	 * rebuilding them. A null x means a rotation, so the crosshair keeps its centre and is not
	 * recentred on the new border.
	 */
	private void modifyGui(DisplayMetrics metrics, Geometry border, Double x, Double y,
			AffineTransformation transformation) {

		modCrossLines(metrics, x == null?null:border);

		modRectsBoundries(x, y, transformation);			

		modRotateDot(x, y, transformation);

		modRotateLine(x, y, transformation);
		
		// surveyComm must already be registered, because this call is not null-checked.
		surveyComm.invalidateMap();
		
	}

	/**
	 * Applies the same operation to all four handle layers: translation first when both offsets
	 * are present, then the transformation, so a call with both would do both.
	 */
	private void modRectsBoundries(Double x, Double y, AffineTransformation transformation) {
		for (int i=0; i<selectedObjectActiveB.getRowsCount(); i++) {
			// Points are replaced rather than changed in place, with a new point at the shifted
			// coordinates.
			if (x != null && y != null) {
				selectedObjectActiveB.setGeometry(i, JtsGeometryHelper.createPoint(
					selectedObjectActiveB.getGeometry(i).getX() + x,
					selectedObjectActiveB.getGeometry(i).getY() + y));
			}
			if (transformation != null) {
				selectedObjectActiveB.setGeometry(i,
						(Point) transformation.transform(selectedObjectActiveB.getGeometry(i)));
			}
		}
		for (int i=0; i<selectedObjectActiveF.getRowsCount(); i++) {
			if (x != null && y != null) {
				selectedObjectActiveF.setGeometry(i, JtsGeometryHelper.createPoint(
					selectedObjectActiveF.getGeometry(i).getX() + x,
					selectedObjectActiveF.getGeometry(i).getY() + y));
			}
			if (transformation != null) {
				selectedObjectActiveF.setGeometry(i,
						(Point) transformation.transform(selectedObjectActiveF.getGeometry(i)));
			}
		}
		for (int i=0; i<selectedObjectInactiveB.getRowsCount(); i++) {
			if (x != null && y != null) {
				selectedObjectInactiveB.setGeometry(i, JtsGeometryHelper.createPoint(
					selectedObjectInactiveB.getGeometry(i).getX() + x,
					selectedObjectInactiveB.getGeometry(i).getY() + y));
			}
			if (transformation != null) {
				selectedObjectInactiveB.setGeometry(i,
						(Point) transformation.transform(selectedObjectInactiveB.getGeometry(i)));
			}
		}
		for (int i=0; i<selectedObjectInactiveF.getRowsCount(); i++) {
			if (x != null && y != null) {
				selectedObjectInactiveF.setGeometry(i, JtsGeometryHelper.createPoint(
					selectedObjectInactiveF.getGeometry(i).getX() + x,
					selectedObjectInactiveF.getGeometry(i).getY() + y));
			}
			if (transformation != null) {
				selectedObjectInactiveF.setGeometry(i,
						(Point) transformation.transform(selectedObjectInactiveF.getGeometry(i)));
			}
		}
		
	}

	/**
	 * Rebuilds the crosshair instead of shifting it. With a border, initCrossLines recentres
	 * centerPoint on its centroid.
	 */
	private void modCrossLines(DisplayMetrics metrics, Geometry border) {
		crossLayerB.clear();
		crossLayerF.clear();
		ArrayList<LineString> crossLines = initCrossLines(metrics, border);
		crossLayerB.addAllGeometries(crossLines);
		crossLayerF.addAllGeometries(crossLines);
	}

	/**
	 * Each coordinate of each rotate line is translated or transformed into a fresh array, and the
	 * line is rebuilt from it.
	 */
	private void modRotateLine(Double x, Double y, AffineTransformation transformation) {
		GeometryFactory geometryFactory = new GeometryFactory(
				new PrecisionModel(PrecisionModel.FLOATING));
		for (int r = 0; r < rotateLine.getRowsCount(); r++) {
			if (x != null && y != null) {
				Coordinate[] coords = rotateLine.getGeometry(r).getCoordinates();
				for (int i = 0; i < coords.length; i++) {
					coords[i] = new Coordinate(coords[i].x + x, coords[i].y
							+ y);
				}
				rotateLine.setGeometry(r, geometryFactory.createLineString(coords));
			}
			// The transformation writes each coordinate into a fresh Coordinate, so the original
			// coordinates are not changed.
			if (transformation != null) {
				Coordinate[] coords = rotateLine.getGeometry(r).getCoordinates();
				for (int i = 0; i < coords.length; i++) {
					Coordinate tempCoord = new Coordinate();
					transformation.transform(coords[i], tempCoord);
					coords[i] = new Coordinate(tempCoord);
				}
				rotateLine.setGeometry(r, geometryFactory.createLineString(coords));
			}
		}
	}

	/**
	 * The rotation dot is moved in step with the rotate line, so it stays on the line's end
	 * without being rebuilt.
	 */
	private void modRotateDot(Double x, Double y, AffineTransformation transformation) {
		for (int i=0; i<rotateDotB.getRowsCount(); i++) {
			if (x != null && y != null) {
				rotateDotB.setGeometry(i, JtsGeometryHelper.createPoint(
						rotateDotB.getGeometry(i).getX() + x,
						rotateDotB.getGeometry(i).getY() + y));
			}
			if (transformation != null) {
				rotateDotB.setGeometry(i,
						(Point) transformation.transform(rotateDotB.getGeometry(i)));
			}
		}
		for (int i=0; i<rotateDotF.getRowsCount(); i++) {
			if (x != null && y != null) {
				rotateDotF.setGeometry(i, JtsGeometryHelper.createPoint(
						rotateDotF.getGeometry(i).getX() + x,
						rotateDotF.getGeometry(i).getY() + y));
			}
			if (transformation != null) {
				rotateDotF.setGeometry(i,
						(Point) transformation.transform(rotateDotF.getGeometry(i)));
			}
		}
	}

	/**
	 * A move hit is any touch inside the crosshair's bounding extent, roughly a square of side 2 ×
	 * crosshairLength around the centre.
	 */
	public boolean isMovePoint(float x, float y) {
		MapPoint touchPoint = mapCoordsFromScreenCoords(x, y);
		return MapExtent.contains(crossLayerB.getExtent(), touchPoint);
	}

	/**
	 * The first dot in rotateDotB is read, so that layer must not be empty when this is called.
	 */
	public boolean isRotatePoint(float x, float y) {
		MapPoint touchPoint = mapCoordsFromScreenCoords(x, y);
		MapPoint rotateDot = new MapPoint(rotateDotB.getGeometry(0).getX(),
				rotateDotB.getGeometry(0).getY());
		return GeometryUtility.distance(touchPoint, rotateDot) <= fingerOffset;
	}

	/**
	 * Only active handles count, so this is always false while no area is fixed.
	 */
	public boolean isResizePoint(float x, float y) {
		final MapPoint touchPoint = mapCoordsFromScreenCoords(x, y);
		Integer index = selectedObjectActiveB.findNearestGeometryIndexInRange(touchPoint.x,
				touchPoint.y, fingerOffset);
		return index != null;
	}

	/**
	 * Moves the geometry so that its crosshair centre jumps to the finger, by the vector from the
	 * extent centre to the touch point. A centre at (100,100) and a touch at (103,96) give a move
	 * of (3,-4).
	 */
	public boolean move(float x, float y) {
		final MapPoint touchGeoPoint = mapCoordsFromScreenCoords(x, y);
		MapPoint centroid = crossLayerB.getExtent().getCenter();
		final double vectorX = touchGeoPoint.x - centroid.x;
		final double vectorY = touchGeoPoint.y - centroid.y;
		// The survey geometry is moved first, then the editing polygon and the marks by the same
		// vector.
		surveyComm.moveGeometry(vectorX, vectorY);
		GeometryEditor.CoordinateOperation coordinateOperation = new GeometryEditor.CoordinateOperation() {
			@Override
			public Coordinate[] edit(Coordinate[] coordinates,
					Geometry geometry) {
				for (int i = 0; i < coordinates.length; i++) {
					coordinates[i] = new Coordinate(coordinates[i].x + vectorX,
							coordinates[i].y + vectorY);
				}
				return coordinates;
			}
		};
		GeometryEditor geometryEditor = new GeometryEditor();
		// The SRID is read before the edit and set again on the result, so the new polygon keeps
		// it.
		int tempSrid = geometryExtent.getSRID();
		geometryExtent = (Polygon) geometryEditor.edit(geometryExtent, coordinateOperation);
		geometryExtent.setSRID(tempSrid);
		// Passing the moved polygon makes the crosshair recentre on its centroid, and the handles
		// are shifted by the vector.
		modifyGui(mapView.getResources().getDisplayMetrics(),
				geometryExtent, vectorX, vectorY, null);
		return true;
	}

	/**
	 * Converts the touch through the MapComponent instance's settings, resizes the side latched in
	 * lastResizePoint and rebuilds the marks. The return is false when the latched handle is not
	 * one of the four sides, and then the polygon is left unchanged.
	 */
	public boolean resize(float x, float y) {
		final Coordinate touchPoint = JtsGeometryHelper.createCoordinate(
				MapComponent.getInstance().getMapViewSettings()
						.mapCoordsFromScreenCoords(x, y));
		// Only the first call of a drag hit-tests. Later calls reuse that handle until
		// clearTouchPoint.
		if (lastResizePoint == null) {
			lastResizePoint = getResizePoint(x, y);
		}

		boolean resized = true;
		LinearRing boundingRing = null;

		GeometryFactory geometryFactory = new GeometryFactory(
				new PrecisionModel(PrecisionModel.FLOATING));

		switch (lastResizePoint) {
		case LEFT:
			boundingRing = geometryFactory
					.createLinearRing(resizeLeft(geometryExtent, touchPoint));
			break;
		case RIGHT:
			boundingRing = geometryFactory
					.createLinearRing(resizeRight(geometryExtent, touchPoint));
			break;
		case TOP:
			boundingRing = geometryFactory
					.createLinearRing(resizeTop(geometryExtent, touchPoint));
			break;
		case BOTTOM:
			boundingRing = geometryFactory
					.createLinearRing(resizeBottom(geometryExtent, touchPoint));
			break;
		// Any other value, such as a touch that missed every active handle, changes nothing.
		default:
			resized = false;
			break;
		}
		// createLinearRing needs a closed ring, which is why each resize method copies its first
		// point to the last slot.
		if(boundingRing != null){
			int tempSrid = geometryExtent.getSRID();
			geometryExtent = geometryFactory.createPolygon(boundingRing, null);
			geometryExtent.setSRID(tempSrid);
			// Marks are fully rebuilt, not shifted, because handle spacing changes with the
			// polygon's size.
			initMovementMarks(mapView.getResources().getDisplayMetrics(), geometryExtent);			
			// The survey geometry is refitted to the new frame with the stored shape and the last
			// rotation angle.
			surveyComm.expandGeometry(resizeShape, geometryAngle, geometryExtent);
		}
		return resized;
	}

	/**
	 * Moves the top edge, the one between coords[1] and coords[2], along the frame's own axis, so
	 * it also works after rotation. The bottom edge stays fixed. The opposite midpoint b is the
	 * anchor.
	 */
	private Coordinate[] resizeTop(Polygon border, Coordinate touchPoint) {
		Coordinate[] coords = border.getCoordinates();
		Coordinate centroid = JtsGeometryHelper.createCoordinate(border.getCentroid());
		Coordinate b = ObjectModeHelper.getCenterCoord(coords[0], coords[3]);
		Coordinate t = ObjectModeHelper.getCenterCoord(coords[1], coords[2]);
		// dist is the new height: the finger's distance from the bottom midpoint, less
		// marksOffset, because the handle sits that far beyond the edge. A finger 50 units away
		// with a 10 unit gap gives a height of 40.
		Coordinate candidate = ObjectModeHelper.getThirdCoord(b, centroid, JtsGeometryHelper.getDistanceBetween(touchPoint, b));
		double dist = JtsGeometryHelper.getDistanceBetween(b, candidate) - marksOffset;
		
		Coordinate right_top = new Coordinate(coords[2]);
		Coordinate left_top = new Coordinate(coords[1]);
		Coordinate tLB;
		Coordinate tRB;
		Coordinate tLT;
		Coordinate tRT;
		double newW;
		double height;
		double width;
		
		// Free resize moves only the two top corners to dist from their bottom corners.
		if(resizeArea==null || resizeArea == -1){
			coords[2] = ObjectModeHelper.getThirdCoord(coords[3],
					ObjectModeHelper.getCenterCoord(coords[3],right_top), dist);
	
			coords[1] = ObjectModeHelper.getThirdCoord(coords[0],
					ObjectModeHelper.getCenterCoord(left_top,coords[0]), dist);
	
			// The ring's closing coordinate must match coords[0], or the ring is not closed.
			coords[coords.length-1] = new Coordinate(coords[0]);
		}
		else {
			// With a fixed area, the new height comes from dist, and calcNewRectSide or
			// calcNewEllipseSide gives the width that keeps resizeArea at the centroid.
			width = JtsGeometryHelper.getDistanceBetween(coords[1],coords[2]);
			tRT = ObjectModeHelper.getThirdCoord(coords[3],
					ObjectModeHelper.getCenterCoord(coords[3],right_top), dist);
			height = JtsGeometryHelper.getDistanceBetween(tRT,coords[3]);
			if (resizeShape == GeometryShape.RECTANGLE) {
				newW = ObjectModeHelper.calcNewRectSide(resizeArea,
						JtsGeometryHelper.createMapPoint(centroid), height, border
								.getSRID());
			} else {
				newW = ObjectModeHelper.calcNewEllipseSide(resizeArea,
						JtsGeometryHelper.createMapPoint(centroid), height, border
								.getSRID());
			}
		
			// All four corners are rebuilt, each by getThirdCoord from a corner through its edge's
			// midpoint at distance width/2 + newW/2, so the new width is spread evenly on both
			// sides of the centre line.
			tRB = ObjectModeHelper.getThirdCoord(coords[0],b, width/2+newW/2);
			tRT = ObjectModeHelper.getThirdCoord(coords[1],t, width/2+newW/2);
			tLB = ObjectModeHelper.getThirdCoord(coords[3],b, width/2+newW/2);
			tLT = ObjectModeHelper.getThirdCoord(coords[2],t, width/2+newW/2);
			
			// The top corners are then placed at dist from the new bottom corners, which sets the
			// height.
			tLT = ObjectModeHelper.getThirdCoord(tLB,ObjectModeHelper.getCenterCoord(tLT,tLB),dist);
			tRT = ObjectModeHelper.getThirdCoord(tRB,ObjectModeHelper.getCenterCoord(tRB,tRT),dist);
			
			// The corners are written back as LB, LT, RT and RB into ring slots 0, 1, 2 and 3,
			// with slot 4 closing the ring.
			coords[0] = new Coordinate(tLB);
			coords[1] = new Coordinate(tLT);
			coords[3] = new Coordinate(tRB);
			coords[2] = new Coordinate(tRT);
			
			coords[coords.length-1] = new Coordinate(tLB);

		}
		return coords;
	}


	/**
	 * Mirrors resizeTop: the bottom edge between coords[0] and coords[3] moves, and the top
	 * midpoint t is the fixed anchor.
	 */
	private Coordinate[] resizeBottom(Polygon border, Coordinate touchPoint) {
		Coordinate[] coords = border.getCoordinates();
		Coordinate centroid = JtsGeometryHelper.createCoordinate(border.getCentroid());
		Coordinate t = ObjectModeHelper.getCenterCoord(coords[1], coords[2]);
		Coordinate b = ObjectModeHelper.getCenterCoord(coords[0], coords[3]);
		Coordinate candidate = ObjectModeHelper.getThirdCoord(t, centroid, JtsGeometryHelper.getDistanceBetween(touchPoint, t));
		// dist is the finger's distance from the top midpoint, minus the handle gap, and becomes
		// the new height.
		double dist = JtsGeometryHelper.getDistanceBetween(t, candidate) - marksOffset;
		
		Coordinate right_bottom = new Coordinate(coords[3]);
		Coordinate left_bottom = new Coordinate(coords[0]);
		Coordinate tLB;
		Coordinate tRB;
		Coordinate tLT;
		Coordinate tRT;
		double newW;
		double height;
		double width;
		
		// Free resize moves only the two bottom corners to dist from their top corners.
		if(resizeArea==null || resizeArea == -1){
			coords[3] = ObjectModeHelper.getThirdCoord(coords[2],
					ObjectModeHelper.getCenterCoord(coords[2],right_bottom), dist);
	
			coords[0] = ObjectModeHelper.getThirdCoord(coords[1],
					ObjectModeHelper.getCenterCoord(left_bottom,coords[1]), dist);
	
			coords[coords.length-1] = new Coordinate(coords[0]);
		}
		else {
			// Here height is measured from the right-top corner to the new right-bottom point.
			// Width is then recomputed from resizeArea and spread evenly about the centre line.
			width = JtsGeometryHelper.getDistanceBetween(coords[1],coords[2]);
			tRB = ObjectModeHelper.getThirdCoord(coords[2],
					ObjectModeHelper.getCenterCoord(coords[2],right_bottom), dist);
			height = JtsGeometryHelper.getDistanceBetween(tRB,coords[2]);
			if (resizeShape == GeometryShape.RECTANGLE) {
				newW = ObjectModeHelper.calcNewRectSide(resizeArea,
						JtsGeometryHelper.createMapPoint(centroid), height, border
								.getSRID());
			} else {
				newW = ObjectModeHelper.calcNewEllipseSide(resizeArea,
						JtsGeometryHelper.createMapPoint(centroid), height, border
								.getSRID());
			}
		
			tRB = ObjectModeHelper.getThirdCoord(coords[0],b, width/2+newW/2);
			tRT = ObjectModeHelper.getThirdCoord(coords[1],t, width/2+newW/2);
			tLB = ObjectModeHelper.getThirdCoord(coords[3],b, width/2+newW/2);
			tLT = ObjectModeHelper.getThirdCoord(coords[2],t, width/2+newW/2);
			
			// The bottom corners are set at dist from the new top corners.
			tLB = ObjectModeHelper.getThirdCoord(tLT,ObjectModeHelper.getCenterCoord(tLB,tLT),dist);
			tRB = ObjectModeHelper.getThirdCoord(tRT,ObjectModeHelper.getCenterCoord(tRT,tRB),dist);
			
			coords[0] = new Coordinate(tLB);
			coords[1] = new Coordinate(tLT);
			coords[3] = new Coordinate(tRB);
			coords[2] = new Coordinate(tRT);
			
			coords[coords.length-1] = new Coordinate(tLB);

		}
		return coords;
	}

	/**
	 * Moves the right edge between coords[3] and coords[2]. The left edge midpoint is the anchor.
	 * With a fixed area, the height is recomputed instead of the width.
	 */
	private Coordinate[] resizeRight(Polygon border, Coordinate touchPoint) {

		Coordinate[] coords = border.getCoordinates();
		Coordinate centroid = JtsGeometryHelper.createCoordinate(border.getCentroid());
		Coordinate leftEdge = ObjectModeHelper.getCenterCoord(coords[0], coords[1]);
		Coordinate rightEdge = ObjectModeHelper.getCenterCoord(coords[3], coords[2]);
		Coordinate candidate = ObjectModeHelper.getThirdCoord(leftEdge, centroid, JtsGeometryHelper.getDistanceBetween(touchPoint, leftEdge));
		// dist becomes the new width: the finger's distance from the left midpoint, less the
		// handle gap.
		double dist = JtsGeometryHelper.getDistanceBetween(leftEdge, candidate) - marksOffset;

		Coordinate right_top = new Coordinate(coords[2]);
		Coordinate right_bottom = new Coordinate(coords[3]);
		Coordinate tLT;
		Coordinate tLB;
		Coordinate tRT;
		Coordinate tRB;
		double newH;
		double height;
		double width;
		
		// Free resize moves only the two right corners to dist from their left corners.
		if(resizeArea==null || resizeArea == -1){
			coords[2] = ObjectModeHelper.getThirdCoord(coords[1],
					ObjectModeHelper.getCenterCoord(coords[1],right_top), dist);
	
			coords[3] = ObjectModeHelper.getThirdCoord(coords[0],
					ObjectModeHelper.getCenterCoord(right_bottom,coords[0]), dist);
	
			coords[coords.length-1] = new Coordinate(coords[0]);
		}
		else {
			// Here width is dist, measured as the distance from left-top to the new right-top
			// point. calcNewRectSide or calcNewEllipseSide turns resizeArea into the matching
			// height, using the map's SRID.
			height = JtsGeometryHelper.getDistanceBetween(coords[1],coords[0]);
			tRT = ObjectModeHelper.getThirdCoord(coords[1],
					ObjectModeHelper.getCenterCoord(coords[1],right_top), dist);
			width = JtsGeometryHelper.getDistanceBetween(coords[1],tRT);
		
			if (resizeShape == GeometryShape.RECTANGLE) {
				newH = ObjectModeHelper.calcNewRectSide(resizeArea,
						JtsGeometryHelper.createMapPoint(centroid), width, getSrid());
			} else {
				newH = ObjectModeHelper.calcNewEllipseSide(resizeArea,
						JtsGeometryHelper.createMapPoint(centroid), width, getSrid());
			}
		
			// All four corners are rebuilt, each by getThirdCoord from a corner through its edge's
			// midpoint at distance height/2 + newH/2, so the new height is spread evenly about the
			// horizontal centre line.
			tLT = ObjectModeHelper.getThirdCoord(coords[0],leftEdge, height/2+newH/2);
			tLB = ObjectModeHelper.getThirdCoord(coords[1],leftEdge, height/2+newH/2);
			tRT = ObjectModeHelper.getThirdCoord(coords[3],rightEdge, height/2+newH/2);
			tRB = ObjectModeHelper.getThirdCoord(coords[2],rightEdge, height/2+newH/2);
			
			// The right corners are then set at dist from the new left corners.
			tRT = ObjectModeHelper.getThirdCoord(tLT,ObjectModeHelper.getCenterCoord(tLT,tRT),dist);
			tRB = ObjectModeHelper.getThirdCoord(tLB,ObjectModeHelper.getCenterCoord(tRB,tLB),dist);
		
			coords[0] = new Coordinate(tLB);
			coords[1] = new Coordinate(tLT);
			coords[3] = new Coordinate(tRB);
			coords[2] = new Coordinate(tRT);
		
			coords[coords.length-1] = new Coordinate(tLB);

		}
		return coords;
	}

	/**
	 * Mirrors resizeRight: the left edge between coords[0] and coords[1] moves, and the right
	 * midpoint is the anchor.
	 */
	private Coordinate[] resizeLeft(Polygon border, Coordinate touchPoint) {

		Coordinate[] coords = border.getCoordinates();
		Coordinate centroid = JtsGeometryHelper.createCoordinate(border.getCentroid());
		Coordinate leftEdge = ObjectModeHelper.getCenterCoord(coords[0], coords[1]);
		Coordinate rightEdge = ObjectModeHelper.getCenterCoord(coords[3], coords[2]);
		Coordinate candidate = ObjectModeHelper.getThirdCoord(rightEdge, centroid, JtsGeometryHelper.getDistanceBetween(touchPoint, rightEdge));
		// dist becomes the new width: the finger's distance from the right midpoint, less the
		// handle gap.
		double dist = JtsGeometryHelper.getDistanceBetween(rightEdge, candidate) - marksOffset;

		Coordinate left_top = new Coordinate(coords[1]);
		Coordinate left_bottom = new Coordinate(coords[0]);
		Coordinate tLT;
		Coordinate tLB;
		Coordinate tRT;
		Coordinate tRB;
		double newH;
		double height;
		double width;
		
		// Free resize moves only the two left corners to dist from their right corners.
		if(resizeArea==null ||resizeArea == -1){
			coords[1] = ObjectModeHelper.getThirdCoord(coords[2],
					ObjectModeHelper.getCenterCoord(coords[2],left_top), dist);
	
			coords[0] = ObjectModeHelper.getThirdCoord(coords[3],
					ObjectModeHelper.getCenterCoord(left_bottom,coords[3]), dist);
	
			coords[coords.length-1] = new Coordinate(coords[0]);
		}
		else {
			// The width is dist from the right-top corner. The height is recomputed from
			// resizeArea and centred before the left corners are set at dist from the right ones.
			height = JtsGeometryHelper.getDistanceBetween(coords[1],coords[0]);
			tLT = ObjectModeHelper.getThirdCoord(coords[2],
					ObjectModeHelper.getCenterCoord(coords[2],left_top), dist);
			width = JtsGeometryHelper.getDistanceBetween(coords[2],tLT);
		
			if (resizeShape == GeometryShape.RECTANGLE) {
				newH = ObjectModeHelper.calcNewRectSide(resizeArea,
						JtsGeometryHelper.createMapPoint(centroid), width, border
								.getSRID());
			} else {
				newH = ObjectModeHelper.calcNewEllipseSide(resizeArea,
						JtsGeometryHelper.createMapPoint(centroid), width, border
								.getSRID());
			}
		
			tLT = ObjectModeHelper.getThirdCoord(coords[0],leftEdge, height/2+newH/2);
			tLB = ObjectModeHelper.getThirdCoord(coords[1],leftEdge, height/2+newH/2);
			tRT = ObjectModeHelper.getThirdCoord(coords[3],rightEdge, height/2+newH/2);
			tRB = ObjectModeHelper.getThirdCoord(coords[2],rightEdge, height/2+newH/2);
			
			tLT = ObjectModeHelper.getThirdCoord(tRT,ObjectModeHelper.getCenterCoord(tRT,tLT),dist);
			tLB = ObjectModeHelper.getThirdCoord(tRB,ObjectModeHelper.getCenterCoord(tLB,tRB),dist);
		
			coords[0] = new Coordinate(tLB);
			coords[1] = new Coordinate(tLT);
			coords[3] = new Coordinate(tRB);
			coords[2] = new Coordinate(tRT);
		
			coords[coords.length-1] = new Coordinate(tLB);

		}
		return coords;
	}

	/**
	 * Finds the nearest active handle within fingerOffset and maps its index in the active layer
	 * to a handle type. A miss gives NONE.
	 */
	private ResizePoints getResizePoint(float x, float y) {
		final MapPoint touchPoint = MapComponent.getInstance().getMapViewSettings().mapCoordsFromScreenCoords(x, y);

		Integer index = selectedObjectActiveB.findNearestGeometryIndexInRange(
				touchPoint.x, touchPoint.y, fingerOffset);
		return index == null ? ResizePoints.NONE : ResizePoints.getType(index);
	}

	/**
	 * Rotates the geometry, the frame and every mark about centerPoint by the change in the
	 * finger's angle around it.
	 */
	public boolean rotate(float x, float y) {
		MapPoint now = mapCoordsFromScreenCoords(x, y);

		// The absolute angle from the centre to the finger is kept in geometryAngle for later
		// resize calls.
		geometryAngle = ObjectModeHelper.getAngle(JtsGeometryHelper.createPoint(centerPoint),
				JtsGeometryHelper.createPoint(now));

		// Only the change since the last call is applied. For example, a previous angle of 0.5 and
		// a new one of 0.7 give a rotation of 0.2, which JTS's rotationInstance takes as radians.
		diffAngle = geometryAngle - lastAngle;
		lastAngle = geometryAngle;
		final AffineTransformation transformation = 
			AffineTransformation.rotationInstance(diffAngle, centerPoint.x, centerPoint.y);
		
		// The survey geometry is turned by the same difference before the frame and marks.
		surveyComm.rotateGeometry(diffAngle);

		GeometryEditor.CoordinateOperation coordinateOperation = new GeometryEditor.CoordinateOperation() {
			@Override
			public Coordinate[] edit(Coordinate[] coordinates,
					Geometry geometry) {
				for (int i = 0; i < coordinates.length; i++) {
					// Each coordinate of the polygon is rotated in place.
					transformation.transform(coordinates[i], coordinates[i]);
				}
				return coordinates;
			}
		};
		GeometryEditor geometryEditor = new GeometryEditor();
		// The SRID is carried over the edit, as in move.
		int tempSrid = geometryExtent.getSRID();
		geometryExtent = (Polygon) geometryEditor.edit(geometryExtent, coordinateOperation);
		geometryExtent.setSRID(tempSrid);
		modifyGui(mapView.getResources().getDisplayMetrics(),
				geometryExtent, null, null, transformation);
		return true;
	}

	/**
	 * SRID of the map's current reference system. resizeRight uses this where the other resize
	 * methods use the polygon's own SRID.
	 */
	private int getSrid() {
		return mapView.getMapComponent().getMapViewSettings()
				.getMapReferenceSystem().getSRID();
	}

	/**
	 * Null checks let this run whatever layers have been created. It only empties layers, and they
	 * stay attached to the map.
	 */
	private void clearLayers() {
		if (crossLayerB != null) {
			crossLayerB.clear();
		}
		if (crossLayerF != null) {
			crossLayerF.clear();
		}
		if (selectedObjectActiveB != null) {
			selectedObjectActiveB.clear();
		}
		if (selectedObjectActiveF != null) {
			selectedObjectActiveF.clear();
		}
		if (selectedObjectInactiveB != null) {
			selectedObjectInactiveB.clear();
		}
		if (selectedObjectInactiveF != null) {
			selectedObjectInactiveF.clear();
		}
		if (rotateLine != null) {
			rotateLine.clear();
		}
		if (rotateDotB != null) {
			rotateDotB.clear();
		}
		if (rotateDotF != null) {
			rotateDotF.clear();
		}
	}

	/**
	 * Stops scale callbacks first, so no rebuild runs against layers that are being removed, then
	 * empties and detaches every layer.
	 */
	public void recycle() {
		mapView.getMapComponent().getMapViewSettings()
				.removeOnScaleChangeListener(this);
		TemporalMapLayerCollection temporalLayers = mapView
				.getTemporalLayers();
		clearLayers();

		if (crossLayerB != null) {
			temporalLayers.removeLayer(crossLayerB);
		}
		if (crossLayerF != null) {
			temporalLayers.removeLayer(crossLayerF);
		}
		if (selectedObjectActiveB != null) {
			temporalLayers.removeLayer(selectedObjectActiveB);
		}
		if (selectedObjectActiveF != null) {
			temporalLayers.removeLayer(selectedObjectActiveF);
		}
		if (selectedObjectInactiveB != null) {
			temporalLayers.removeLayer(selectedObjectInactiveB);
		}
		if (selectedObjectInactiveF != null) {
			temporalLayers.removeLayer(selectedObjectInactiveF);
		}
		if (rotateLine != null) {
			temporalLayers.removeLayer(rotateLine);
		}
		if (rotateDotB != null) {
			temporalLayers.removeLayer(rotateDotB);
		}
		if (rotateDotF != null) {
			temporalLayers.removeLayer(rotateDotF);
		}
	}

	/**
	 * Screen pixels to map coordinates through the map view's own settings.
	 */
	private MapPoint mapCoordsFromScreenCoords(float x, float y) {
		return mapView.getMapComponent().getMapViewSettings()
				.mapCoordsFromScreenCoords(x, y);
	}

	/**
	 * Converts a screen distance to map units at the current view, which is why onScaleChange
	 * recomputes all offsets.
	 */
	private float getLengthInMapUnits(float screenLength) {
		return (float) mapView.getMapComponent().getMapViewSettings()
				.mapOffsetFromScreenOffset(screenLength);
	}

	/**
	 * Converts dp to pixels with the display metrics. Null metrics return the value unchanged. For
	 * example, 14 dp at density 1.5 gives 21 px.
	 */
	private float calculateDipValue(DisplayMetrics metrics, float value) {
		return metrics != null ? TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, value, metrics) : value;
	}

	/**
	 * On a scale change the map-unit offsets are recomputed and all marks rebuilt, so they keep
	 * their screen size. The polygon itself is unchanged.
	 */
	@Override
	public void onScaleChange(int scale) {
		final DisplayMetrics metrics = mapView.getResources()
				.getDisplayMetrics();
		// Offsets must be recomputed before the rebuild, because initMovementMarks places every
		// mark with them.
		calcOffsets(metrics);
		initMovementMarks(metrics, geometryExtent);
	}
}
