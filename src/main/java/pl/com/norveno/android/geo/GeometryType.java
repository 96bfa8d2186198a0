package pl.com.norveno.android.geo;

import java.util.Locale;

/**
 * Kinds of geometry the map draws: the JTS geometry types plus TEXT for labels.
 */
public enum GeometryType {
	POINT, MULTIPOINT, LINESTRING, MULTILINESTRING, POLYGON, MULTIPOLYGON, TEXT;

	/**
	 * The constant whose name matches the text in any letter case (for example JTS's
	 * "MultiPolygon"); other text throws IllegalArgumentException, as valueOf does.
	 */
	public static GeometryType valueOfIgnoreCase(String name) {
		return valueOf(name.toUpperCase(Locale.ENGLISH));
	}
}
