/*
 * Validator that builds the measurement in single (non-multi) form with the measurement SRID and
 * rejects it when it does not fit the project's reference system. A rejection reports an
 * out-of-map-extent message with no location, and null means the shape passes.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.util.List;

import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

public class ReferenceSystemValidator implements GeometryValidator {

    @Override
    public ValidationError validate(OperationMode mode, List<Coordinate> coords, int measurementSRID, int projectSrid) {
        Geometry geom = SurveyGeometryHelper.prepareGeometry(mode, coords, false, measurementSRID);
        if (ReferenceSystemCompatibility.checkIfGeometryFitsProjectsReferenceSystem(geom))
            return null;
        else
            return new ValidationError(R.string.layermeasurementtool_geometry_out_of_map_extent, null);
    }
}
