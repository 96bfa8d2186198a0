/*
 * Builds and caches the symbolizers used to draw selected or highlighted geometries. Each style is
 * created lazily the first time it is asked for and is then reused from a static field. All three
 * use the same color; polygons also get a semi-opaque fill. getSelectionSymbolizerFor chooses
 * which of the three styles fits a geometry type.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.commons;

import android.content.Context;

import java.util.Locale;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class SelectionStyleHolder{
	
	private static final String selectionColorDefault = "#FFA040";

	private static final int selectionFillOpacityDefault = 128;

	private static final float selectionCircleSizeDefault = 30f;

	private static final int selectionStrokeWidthDefault = 2;

	/**
	 * Null until the matching getter first runs. After that, every caller gets the same instance,
	 * so a change made through one caller is seen by all.
	 */
	private static PointSymbolizer SELECTION_STYLE_POINT;
	private static LineSymbolizer SELECTION_STYLE_LINE;
	private static PolygonSymbolizer SELECTION_STYLE_POLYGON;

	/**
	 * The point size is converted using the display metrics of the context passed on the first
	 * call only. Later calls return the cached symbolizer and ignore ctx.
	 */
	public static PointSymbolizer getSelectionStylePoint(Context ctx) {
		if (SELECTION_STYLE_POINT == null) {
			SELECTION_STYLE_POINT = new PointSymbolizer(null, 0, Float.MAX_VALUE);
			SELECTION_STYLE_POINT.setPointColor(selectionColorDefault);
			SELECTION_STYLE_POINT.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			SELECTION_STYLE_POINT
					.setPointOpacity(selectionFillOpacityDefault);
			SELECTION_STYLE_POINT.setPointSize(selectionCircleSizeDefault, ctx
					.getResources().getDisplayMetrics());
		}
		return SELECTION_STYLE_POINT;
	}

	public static LineSymbolizer getSelectionStyleLine() {
		if (SELECTION_STYLE_LINE == null) {
			Stroke stroke = new Stroke();
			stroke.setStrokeColor(selectionColorDefault);
			stroke.setStrokeWidth(selectionStrokeWidthDefault);

			SELECTION_STYLE_LINE = new LineSymbolizer(null, 0, Float.MAX_VALUE);
			SELECTION_STYLE_LINE.setStroke(stroke);
		}
		return SELECTION_STYLE_LINE;
	}

	/**
	 * Unlike the line style, the polygon style has a fill in the shared color and opacity, plus an
	 * outline stroke of the same color and width.
	 */
	public static PolygonSymbolizer getSelectionStylePolygon() {
		if (SELECTION_STYLE_POLYGON == null) {
			SELECTION_STYLE_POLYGON = new PolygonSymbolizer(null, 0, Float.MAX_VALUE);

			Fill fill = new Fill();
			fill.setFillColor(selectionColorDefault);
			fill.setFillOpacity(selectionFillOpacityDefault);
			SELECTION_STYLE_POLYGON.setFill(fill);

			Stroke stroke = new Stroke();
			stroke.setStrokeColor(selectionColorDefault);
			stroke.setStrokeWidth(selectionStrokeWidthDefault);
			SELECTION_STYLE_POLYGON.setStroke(stroke);
		}
		return SELECTION_STYLE_POLYGON;
	}

	/**
	 * Single and multi variants share a style; for example, MULTILINESTRING gets the line style.
	 * Any type not listed, such as a geometry collection, throws IllegalStateException instead of
	 * returning null.
	 */
	public static BaseSymbolizer getSelectionSymbolizerFor(Context context,
			GeometryType geomType) {
		BaseSymbolizer selectionSymbolizer;
		switch (geomType) {
		case POLYGON:
		case MULTIPOLYGON:
			selectionSymbolizer = getSelectionStylePolygon();
			break;
		case LINESTRING:
		case MULTILINESTRING:
			selectionSymbolizer = getSelectionStyleLine();
			break;
		case MULTIPOINT:
		case POINT:
			selectionSymbolizer = getSelectionStylePoint(context);
			break;
		default:
			throw new IllegalStateException(
					String.format(Locale.getDefault(),
							"Unsupported geometry type: %s.", geomType));
		}
		return selectionSymbolizer;
	}
}
