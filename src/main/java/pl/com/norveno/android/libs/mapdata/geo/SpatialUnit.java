package pl.com.norveno.android.libs.mapdata.geo;

/**
 * The unit of a reference system's coordinates.
 */
public enum SpatialUnit {
	METER, DEGREE
}
