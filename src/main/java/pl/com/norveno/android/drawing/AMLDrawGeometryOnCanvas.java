/*
 * Dispatches the drawing of JTS geometries to per-type drawers, each wrapping the symbolizer
 * registered for that type. registerDrawStyle builds the drawer for a type, unregisterDrawStyle
 * drops it, and draw looks the drawer up by the geometry's type and hands over to the static
 * AMLDrawOnCanvas routines. The unlabelled draw skips geometries of an unregistered type, while
 * the labelled draw always goes to the TEXT drawer.
 */
package pl.com.norveno.android.drawing;

import android.graphics.Canvas;
import android.graphics.Color;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.TextSymbolizer;

public class AMLDrawGeometryOnCanvas implements AMLDrawGeometry {
	/**
	 * Holds at most one drawer per geometry type; registering a type again overwrites its entry.
	 */
	private final HashMap<GeometryType, AMLDrawGeometry> drawGeometryByType;

	public AMLDrawGeometryOnCanvas() {
		drawGeometryByType = new HashMap<GeometryType, AMLDrawGeometry>(6);
	}

	public void draw(Canvas canvas, MapViewSettings viewSettings, Geometry geometry) {
		GeometryType geoType = JtsGeometryHelper.getGeometryType(geometry);
		// Without a registered drawer the geometry is not drawn and nothing is reported; shape
		// drawers do not use the null label.
		if (drawGeometryByType.containsKey(geoType)) {
			drawGeometryByType.get(geoType).draw(canvas, viewSettings, geometry, null);
		}
	}

	public void draw(Canvas canvas, MapViewSettings viewSettings, Geometry geometry, String labelText) {
		// Whatever the geometry's type, the label goes through the TEXT drawer, so TEXT must be
		// registered first, or the lookup yields null and the call fails.
		drawGeometryByType.get(GeometryType.TEXT).draw(canvas, viewSettings, geometry, labelText);
	}

	/**
	 * Rejestruje try rysowania dla wskazanego typu geometrii.
	 * 
	 * @param geoType
	 *        Typ geometrii dla której rejestrowany jest styl rysowania.
	 * @param style
	 *        Styl do rejestracji. Nie może być nullem.
	 */
	public void registerDrawStyle(GeometryType geoType, BaseSymbolizer style) {
		// Only the style is null-checked; the cast in each case throws ClassCastException if the
		// symbolizer subclass does not fit the type, e.g. a LineSymbolizer for POINT.
		if (style == null) {
			throw new IllegalArgumentException("Style cannot be a null reference.");
		}

		switch (geoType) {
		case TEXT:
			drawGeometryByType.put(geoType, new AMLDrawText((TextSymbolizer) style));
			break;
		case POINT:
			drawGeometryByType.put(geoType, new AMLDrawPoint((PointSymbolizer) style));
			break;
		case LINESTRING:
			drawGeometryByType.put(geoType, new AMLDrawLineString((LineSymbolizer) style));
			break;
		case POLYGON:
			drawGeometryByType.put(geoType, new AMLDrawPolygon((PolygonSymbolizer) style));
			break;
		case MULTIPOINT:
			drawGeometryByType.put(geoType, new AMLDrawMultiPoint((PointSymbolizer) style));
			break;
		case MULTILINESTRING:
			drawGeometryByType.put(geoType, new AMLDrawMultiLineString((LineSymbolizer) style));
			break;
		case MULTIPOLYGON:
			drawGeometryByType.put(geoType, new AMLDrawMultiPolygon((PolygonSymbolizer) style));
			break;
		default:
			// Any geometry type without a case above is rejected.
			throw new IllegalArgumentException(String.format("Unexpected geo type: %s.", geoType.toString()));
		}
	}

	/**
	 * Anuluje rejestrację rysowania dla wskazanego typu geometrii.
	 * 
	 * @param geoType
	 *        Typ geometrii którego rejestracja ma zostać anulowana.
	 * @return Zwraca true jeśli rejestracja została anulowana. False w
	 *         przeciwnym wypadku.
	 */
	public boolean unregisterDrawStyle(GeometryType geoType) {
		boolean result = false;
		// A second call for the same type finds nothing and returns false.
		if (drawGeometryByType.containsKey(geoType)) {
			drawGeometryByType.remove(geoType);
			result = true;
		}
		return result;
	}

	/**
	 * Each drawer casts the geometry to its JTS class, relying on the dispatch key matching it; a
	 * mismatch throws ClassCastException.
	 */
	private class AMLDrawLineString implements AMLDrawGeometry {
		private LineSymbolizer lineStyle;

		public AMLDrawLineString(LineSymbolizer lineStyle) {
			if (lineStyle == null) {
				throw new IllegalArgumentException("Line style cannot be a null value.");
			}
			this.lineStyle = lineStyle;
		}

		@Override
		public void draw(Canvas canvas, MapViewSettings viewSettings, Geometry geometry, String labelText) {
			AMLDrawOnCanvas.drawLineString(canvas, viewSettings, lineStyle, (LineString) geometry);
		}
	}

	/**
	 * Needs a JTS Point.
	 */
	private class AMLDrawPoint implements AMLDrawGeometry {
		private PointSymbolizer pointStyle;

		public AMLDrawPoint(PointSymbolizer pointStyle) {
			if (pointStyle == null) {
				throw new IllegalArgumentException("Point style cannot be a null value.");
			}
			this.pointStyle = pointStyle;
		}

		@Override
		public void draw(Canvas canvas, MapViewSettings viewSettings, Geometry geometry, String labelText) {
			AMLDrawOnCanvas.drawPoint(canvas, viewSettings, pointStyle, (Point) geometry);
		}
	}

	/**
	 * Needs a JTS Polygon.
	 */
	private class AMLDrawPolygon implements AMLDrawGeometry {
		private PolygonSymbolizer polygonStyle;

		public AMLDrawPolygon(PolygonSymbolizer polygonStyle) {
			if (polygonStyle == null) {
				throw new IllegalArgumentException("Polygon style cannot be a null value.");
			}
			this.polygonStyle = polygonStyle;
		}

		@Override
		public void draw(Canvas canvas, MapViewSettings viewSettings, Geometry geometry, String labelText) {
			AMLDrawOnCanvas.drawPolygon(canvas, viewSettings, polygonStyle, (Polygon) geometry);
		}
	}

	/**
	 * Uses a point symbolizer like the single-point drawer, but needs a JTS MultiPoint.
	 */
	private class AMLDrawMultiPoint implements AMLDrawGeometry {
		private PointSymbolizer pointStyle;

		public AMLDrawMultiPoint(PointSymbolizer pointStyle) {
			if (pointStyle == null) {
				throw new IllegalArgumentException("Point style cannot be a null value.");
			}
			this.pointStyle = pointStyle;
		}

		@Override
		public void draw(Canvas canvas, MapViewSettings viewSettings, Geometry geometry, String labelText) {
			AMLDrawOnCanvas.drawMultiPoint(canvas, viewSettings, pointStyle, (MultiPoint) geometry);
		}
	}

	/**
	 * Uses a line symbolizer, but needs a JTS MultiLineString.
	 */
	private class AMLDrawMultiLineString implements AMLDrawGeometry {
		private LineSymbolizer lineStyle;

		public AMLDrawMultiLineString(LineSymbolizer lineStyle) {
			if (lineStyle == null) {
				throw new IllegalArgumentException("Line style cannot be a null value.");
			}
			this.lineStyle = lineStyle;
		}

		@Override
		public void draw(Canvas canvas, MapViewSettings viewSettings, Geometry geometry, String labelText) {
			AMLDrawOnCanvas.drawMultiLineString(canvas, viewSettings, lineStyle, (MultiLineString) geometry);
		}
	}

	/**
	 * Uses a polygon symbolizer, but needs a JTS MultiPolygon.
	 */
	private class AMLDrawMultiPolygon implements AMLDrawGeometry {
		private PolygonSymbolizer polygonStyle;

		public AMLDrawMultiPolygon(PolygonSymbolizer polygonStyle) {
			if (polygonStyle == null) {
				throw new IllegalArgumentException("Polygon style cannot be a null value.");
			}
			this.polygonStyle = polygonStyle;
		}

		@Override
		public void draw(Canvas canvas, MapViewSettings viewSettings, Geometry geometry, String labelText) {
			AMLDrawOnCanvas.drawMultiPolygon(canvas, viewSettings, polygonStyle, (MultiPolygon) geometry);
		}
	}

	/**
	 * Draws one label with the registered text style, for any geometry type.
	 */
	private class AMLDrawText implements AMLDrawGeometry {
		private TextSymbolizer textSymbolizer;

		public AMLDrawText(TextSymbolizer textSymbolizer) {
			if (textSymbolizer == null) {
				throw new IllegalArgumentException("Text style cannot be a null value.");
			}
			this.textSymbolizer = textSymbolizer;
		}

		public void draw(Canvas canvas, MapViewSettings viewSettings, Geometry geometry, String labelText) {
			// The label is anchored at the coordinate JTS getCoordinate returns, which for a point
			// is the point itself and for an empty geometry is null.
			AMLLabelData labelData = new AMLLabelData(labelText, geometry.getCoordinate(), 0.0f, 0, Color.WHITE);
			// drawText takes a list of symbolizers, so the single style is wrapped in a fresh
			// one-element list on every call.
			List<TextSymbolizer> textSymbolizers = new ArrayList<TextSymbolizer>();
			textSymbolizers.add(textSymbolizer);
			AMLDrawOnCanvas.drawText(canvas, viewSettings, textSymbolizers, labelData, null);
		}
	}
}
