package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

/**
 * Shape of a polygon inserted with a given area.
 */
public enum GeometryShape {
	CIRCLE, RECTANGLE
}
