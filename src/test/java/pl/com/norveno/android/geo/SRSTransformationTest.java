package pl.com.norveno.android.geo;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

/**
 * A point carried from WGS 84 to PL-1992 (EPSG 2180) and back through the app's epsg file; the
 * area of a polygon with a hole, as the identify dialog shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SRSTransformationTest {

    @Test
    public void pointGoesTo2180AndBack() {
        Context context = RuntimeEnvironment.getApplication();
        SRSTransformation.registerFileFinderIfNeeded(context);

        MapPoint wgs = new MapPoint(19.0, 52.0);
        MapPoint pl92 = new SRSTransformation(4326, 2180).transform(wgs);
        // 19°E is the central meridian of PL-1992 (false easting 500 000 m); the northing is
        // 0.9993 x the GRS80 meridian arc to 52°N (5 763 343.55 m) less 5 300 000 m.
        assertEquals(500000.0, pl92.x, 0.01);
        assertEquals(459309.21, pl92.y, 0.01);

        MapPoint back = new SRSTransformation(2180, 4326).transform(pl92);
        assertEquals(19.0, back.x, 1e-7);
        assertEquals(52.0, back.y, 1e-7);
    }

    @Test
    public void holeIsTakenOffPolygonArea() {
        GeometryFactory factory = new GeometryFactory();
        LinearRing outer = factory.createLinearRing(square(0.0, 0.02));
        LinearRing hole = factory.createLinearRing(square(0.005, 0.015));
        double outerArea = MeasureHelper.measurePolygonArea(factory.createPolygon(outer, null), 4326);
        double withHole = MeasureHelper.measurePolygonArea(
                factory.createPolygon(outer, new LinearRing[] {hole}), 4326);
        // The hole covers a quarter of the square.
        assertEquals(0.75 * outerArea, withHole, 0.001 * outerArea);
    }

    private static Coordinate[] square(double min, double max) {
        return new Coordinate[] {new Coordinate(min, min), new Coordinate(max, min),
                new Coordinate(max, max), new Coordinate(min, max), new Coordinate(min, min)};
    }
}
