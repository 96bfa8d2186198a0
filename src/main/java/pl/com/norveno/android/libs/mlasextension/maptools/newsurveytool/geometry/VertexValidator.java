/*
 * Validator that rejects a measurement whose vertex count lies outside the mode's inclusive
 * minPoints..maxPoints range. A rejection carries a generic incorrect-survey message and no
 * location, and an in-range count returns null.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

public class VertexValidator implements GeometryValidator {

    @Override
    public ValidationError validate(OperationMode mode, List<Coordinate> coords, int measurementSRID, int projectSRID) {
        int nrOfVertices = coords.size();
        if (mode.minPoints > nrOfVertices || mode.maxPoints < nrOfVertices)
            return new ValidationError(R.string.gps_measurment_incorrect_survey, null);
        else return null;
    }
}
