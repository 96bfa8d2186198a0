package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

/**
 * Manual survey by single vertices or by a whole shape.
 */
public enum ManualMode {
	VERTEX, OBJECT
}
