package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.Arrays;

import org.junit.Test;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

/**
 * A polygon drawn as a bow tie is refused before saving, with the self-intersection message and
 * the point where its edges cross; a polygon of two vertices is refused for its vertex count.
 */
public class SurveyGeometryValidationTest {

	@Test
	public void refusesSelfIntersectingPolygon() {
		ValidationError error = SurveyGeometryHelper.validateGeometry(OperationMode.MEASURE_POLYGON,
				Arrays.asList(new Coordinate(0, 0), new Coordinate(10, 10), new Coordinate(10, 0), new Coordinate(0, 10)),
				2180, 2180);
		assertNotNull(error);
		assertEquals(R.string.measurement_invalid_geometry_self_intersect, error.errorMessageResource);
		assertEquals(5, error.nearErrorCoordinate.x, 1e-9);
		assertEquals(5, error.nearErrorCoordinate.y, 1e-9);

		error = SurveyGeometryHelper.validateGeometry(OperationMode.MEASURE_POLYGON,
				Arrays.asList(new Coordinate(0, 0), new Coordinate(10, 10)), 2180, 2180);
		assertEquals(R.string.gps_measurment_incorrect_survey, error.errorMessageResource);
	}

	/** A line drawn along the x axis still has an extent to zoom to and a centre to rotate around. */
	@Test
	public void straightLineHasExtent() {
		MapExtent extent = SurveyGeometryHelper.getGeometryMapExtent(
				Arrays.asList(new Coordinate(500000, 500000), new Coordinate(500100, 500000)));
		assertEquals(500000, extent.getMinX(), 1e-9);
		assertEquals(500100, extent.getMaxX(), 1e-9);
		assertEquals(500000, extent.getMaxY(), 1e-9);
	}
}
