package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

/**
 * A check of the measured coordinates; returns null when the geometry passes.
 */
public interface GeometryValidator {
	ValidationError validate(OperationMode mode, List<Coordinate> coords, int measurementSRID, int projectSRID);
}
