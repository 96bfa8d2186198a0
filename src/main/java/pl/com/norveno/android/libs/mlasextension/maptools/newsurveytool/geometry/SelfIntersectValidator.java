/*
 * Validator that runs the JTS topology check on the measured shape and turns the problem it
 * reports into a survey error. It returns null when the shape is valid.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.operation.valid.IsValidOp;
import com.vividsolutions.jts.operation.valid.TopologyValidationError;

import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

public class SelfIntersectValidator implements GeometryValidator {

    @Override
    public ValidationError validate(OperationMode mode, List<Coordinate> coords, int measurementSRID, int projectSRID) {
        ValidationError e = null;
        IsValidOp validOp = new IsValidOp(SurveyGeometryHelper.prepareGeometry(mode, coords, false, measurementSRID));
        if (!validOp.isValid()) {
            TopologyValidationError validationError = validOp.getValidationError();
            // Ring and general self-intersections both carry the coordinate where the crossing was
            // found, so the error can point at it. Every other topology problem gets a generic
            // message with no location.
            if (validationError.getErrorType() == TopologyValidationError.RING_SELF_INTERSECTION || validationError.getErrorType() == TopologyValidationError.SELF_INTERSECTION)
                e = new ValidationError(R.string.measurement_invalid_geometry_self_intersect, validationError.getCoordinate());
            else
                e = new ValidationError(R.string.measurement_invalid_geometry_other, null);
        }
        return e;
    }
}
