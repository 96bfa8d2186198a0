/*
 * Shows an editable polygon extent on the map view and answers questions about it. The constructor
 * styles two memory layers and registers them in the map's temporal layer collection: one holds
 * the polygon at row 0, the other holds one point per vertex, and each has a selection style for
 * highlighting. setGeometry writes both layers from a closed coordinate ring and keeps the
 * polygon, which the query methods then use. recycle removes both layers from the collection,
 * recycles them and sets the recycled flag.
 */
package pl.com.norveno.android.mapview.delegates;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTWriter;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class ExtentPickerViewDelegate implements Recyclable {
	
	private static final String extentGeometryFillColor = "#80FFFF40";
	private static final int extentGeometryFillOpacity = 128;
	private static final String extentPointColor = "#FF4040";
	private static final int extentPointOpacity = 192;
	private static final int extentStrokeOpacity = 192;
	/**
	 * Sizes are in dip; the constructor turns them into pixels for the current display density.
	 */
	private static final float extentStrokeWidthDip = 3;
	private static final float extentPointSizeDip = 12;
	/**
	 * Opacities for the selection styles are lower than the normal ones: 96 against 192 for
	 * points, 50 against 128 for the fill.
	 */
	private static final int selectedPointOpacity = 96;
	private static final int selectedGeometryFillOpacity = 50;
	
	
	private final GeometryFactory geometryFactory = new GeometryFactory();
	
	private final TemporalMapLayerCollection temporalLayers;
	private final MemoryMapLayer<Polygon,Object> extentGeometryLayer;
	private final MemoryMapLayer<Point,Object> extentPointsLayer;
	
	/**
	 * Last polygon built by setGeometry, null until the first call. While it is null every query
	 * returns its empty result: 0, false or null.
	 */
	private Polygon polygon;
	
	private boolean recycled = false;

	
	public ExtentPickerViewDelegate(MapViewBase mapView) {
		temporalLayers = mapView.getTemporalLayers();

		PolygonSymbolizer extentStylePolygon = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
		Fill extentFill = new Fill();
		extentFill.setFillColor(extentGeometryFillColor);
		extentFill.setFillOpacity(extentGeometryFillOpacity);
		extentStylePolygon.setFill(extentFill);
		final Resources resources = mapView.getContext().getResources();
		float pointSizePix = convertDipToPixSize(resources.getDisplayMetrics(), extentPointSizeDip);
		Stroke stroke = new Stroke();
		// The dash pattern is converted element by element, so on a display with density 2.0 the 8
		// and 2 dip dashes become 16 and 4 px.
		stroke.setStrokeDashArray(convertDipToPixSize(resources.getDisplayMetrics(), new float[]{8f, 2f}));
		stroke.setStrokeColor(extentPointColor);
		stroke.setStrokeWidth(convertDipToPixSize(resources.getDisplayMetrics(), extentStrokeWidthDip));
		stroke.setStrokeOpacity(extentStrokeOpacity);
		extentStylePolygon.setStroke(stroke);
		PointSymbolizer extentStylePoint = new PointSymbolizer(null, 0, Integer.MAX_VALUE);
		extentStylePoint.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		extentStylePoint.setPointSize(pointSizePix, null);
		extentStylePoint.setPointColor(extentPointColor);
		extentStylePoint.setPointOpacity(extentPointOpacity);

		// linie i wierzcholki
		extentGeometryLayer = temporalLayers.addMemoryLayer(GeometryType.POLYGON, extentStylePolygon);
		extentPointsLayer = temporalLayers.addMemoryLayer(GeometryType.POINT, extentStylePoint);

		// styl podswietlenia
		final PointSymbolizer extentSelectedStylePoint = new PointSymbolizer(null, 0, Integer.MAX_VALUE);
		extentSelectedStylePoint.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
		// Highlighted vertices are drawn 1.25 times larger than normal ones and more transparent;
		// for example, 12 dip grows to the pixel size of 15 dip.
		extentSelectedStylePoint.setPointSize(pointSizePix*1.25f, null);
		extentSelectedStylePoint.setPointColor(extentPointColor);
		extentSelectedStylePoint.setPointOpacity(selectedPointOpacity);
		extentPointsLayer.addSelectionStyle(extentSelectedStylePoint);

		final PolygonSymbolizer extentSelectedStylePolygon = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);
		Fill extentSelectedFill = new Fill();
		extentSelectedFill.setFillColor(extentGeometryFillColor);
		extentSelectedFill.setFillOpacity(selectedGeometryFillOpacity);
		extentSelectedStylePolygon.setFill(extentSelectedFill);
		// The normal and selected polygon styles share the same Stroke instance, so selecting the
		// polygon row changes only its fill.
		extentSelectedStylePolygon.setStroke(stroke);
		extentGeometryLayer.addSelectionStyle(extentSelectedStylePolygon);
	}
	
	public double getExtentGeometryArea() {
		// Area is measured with the selected map CRS, so the stored coordinates are treated as
		// being in that CRS.
		return polygon != null ? MeasureHelper.measurePolygonArea(polygon, AppProperties.getInstance().getSelectedMapCrs()) : 0;
	}
	
	public boolean isExtentGeometryValid() {
		// Relies on JTS validity; for example, a bow-tie ring whose edges cross gives false.
		return polygon == null ? false : polygon.isValid();
	}

	public boolean pointInGeometry(MapPoint point) {
		// The map point becomes a JTS point with the same x and y. Under the JTS contains rule, a
		// point lying on the boundary does not count as inside.
		return polygon == null ? false : polygon.contains(geometryFactory.createPoint(new Coordinate(point.x, point.y)));
	}
	
	public String getExtentGeometryWKT(int selectedSrid) {
		String result = null;
		if (polygon != null) {
			Polygon transformed = polygon;
			int mapCrsSrid = AppProperties.getInstance().getSelectedMapCrs();
			// Reprojection runs only when the requested SRID differs from the map CRS; otherwise
			// the stored polygon is written unchanged.
			if (mapCrsSrid != selectedSrid) {
				SRSTransformation transformation = new SRSTransformation(mapCrsSrid, selectedSrid);
				transformed = transformation.getTransformation().transform(transformed);
			}
			WKTWriter wktWriter = new WKTWriter();
			result = wktWriter.write(transformed);
		}
		return result;
	}
	
	
	public void setGeometry(Coordinate[] coords) {
		// JTS needs a closed ring, so the last coordinate must equal the first; an open ring makes
		// createLinearRing throw.
		LinearRing geometry = geometryFactory.createLinearRing(coords);
		polygon = new Polygon(geometry, null, geometryFactory);
		// The polygon layer holds at most one row: the first call adds it and later calls replace
		// row 0.
		if (extentGeometryLayer.getRowsCount() > 0) {
			// aktualizacja geometrii!
			extentGeometryLayer.setGeometry(0, polygon);
		} else {
			// pierwsze dodanie
			extentGeometryLayer.addGeometry(polygon);
		}

		// Whether vertex rows exist is decided once before the loop, because adding rows inside it
		// changes the row count.
		boolean addPoint = extentPointsLayer.getRowsCount() == 0;
		// The closing coordinate repeats the first, so it is skipped: a rectangle passed as 5
		// coordinates gives getNumPoints 5 and vertex rows 0 to 3. Once rows exist, vertex i
		// overwrites row i, so later calls are expected to keep the vertex count of the first
		// call.
		for (int i=0; i<polygon.getNumPoints()-1; ++i) {
			Point point = geometryFactory.createPoint(coords[i]);
			if (addPoint) {
				extentPointsLayer.addGeometry(point);
			} else {
				extentPointsLayer.setGeometry(i, point);
			}
		}
	}
	
	public void setMovingGeometry(boolean move) {
		if (extentGeometryLayer.getRowsCount() > 0) {
			// Selecting the polygon row switches it to the selection style with its lower fill
			// opacity. Before the first setGeometry there is no row and nothing happens.
			extentGeometryLayer.setRowSelected(0, move);
		}
	}

	public void setSelectedPoint(int pointIdx) {
		// Leaves at most the point at pointIdx selected; an index outside the rows, such as -1,
		// deselects all of them.
		for (int i=0; i<extentPointsLayer.getRowsCount(); ++i) {
			extentPointsLayer.setRowSelected(i, i == pointIdx);
		}
	}
	
	public void clearSelection() {
		for (int i=0; i<extentPointsLayer.getRowsCount(); ++i) {
			extentPointsLayer.setRowSelected(i, false);
		}
	}
	
	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		recycled = true;
		// Both layers leave the shared temporal collection before they are recycled.
		temporalLayers.removeLayer(extentGeometryLayer);
		temporalLayers.removeLayer(extentPointsLayer);
		extentGeometryLayer.recycle();
		extentPointsLayer.recycle();
	}
	
	private float convertDipToPixSize(DisplayMetrics metrics, float value) {
		// Scales by display density; for example, 3 dip on a display with density 2.0 gives 6 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics);
	}

	private float[] convertDipToPixSize(DisplayMetrics metrics, float[] arr) {
		// Returns a new array of the same length and leaves the input unchanged.
		float[] result = new float[arr.length];
		int i = 0;
		for (float v : arr) {
			result[i++] = convertDipToPixSize(metrics, v);
		}
		return result;
	}

}
