package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

/**
 * Message of a failed geometry check and, if known, the coordinate near the fault.
 */
public class ValidationError {

	public final int errorMessageResource;
	public final Coordinate nearErrorCoordinate;

	public ValidationError(int errorMessageResource, Coordinate nearErrorCoordinate) {
		this.errorMessageResource = errorMessageResource;
		this.nearErrorCoordinate = nearErrorCoordinate;
	}
}
