/*
 * Builds JTS geometries from the survey's coordinate list and edits that list in place. Validation
 * runs a fixed chain of validators and stops at the first error. Extents are derived as
 * axis-aligned rectangles and converted to map extents for zooming. How a geometry is built
 * depends on the operation mode: point mode uses the first vertex, line mode uses all vertices,
 * and polygon mode uses all vertices closed by a copy of the first. The move, rotate and transform
 * methods replace each list element through a ListIterator, so the list must support set, and
 * callers see the change in their own list.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ObjectModeHelper;
import pl.com.norveno.android.mapview.GeometryUtility;

/**
 * Helper for preparing JTS geometry and moving the coordinates list
 */
public class SurveyGeometryHelper {

    /**
     * Order matters here. The vertex-count check runs first, so the later validators, which build
     * a geometry from the list, only run on counts within the mode's range.
     */
    private static List<GeometryValidator> getGeometryValidators() {
        List<GeometryValidator> validators = new ArrayList<>();
        validators.add(new VertexValidator());
        validators.add(new SelfIntersectValidator());
        validators.add(new ReferenceSystemValidator());
        return validators;
    }

    /**
     * Returns the first error found, or null when all three validators pass.
     */
    public static ValidationError validateGeometry(OperationMode mode, List<Coordinate> coords, int measurementSRID, int projectSrid) {
        ValidationError result = null;
        for (GeometryValidator validator : getGeometryValidators()) {
            result = validator.validate(mode, coords, measurementSRID, projectSrid);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * Picks a mode from the vertex count alone, testing polygon, then line, then point, so where
     * ranges overlap the earlier mode wins. -1 is passed as the SRID. A null list, or a count
     * outside every range, gives null.
     */
    public static Geometry prepareAnyGeometry(List<Coordinate> coordinates) {
        Geometry result = null;
        if (coordinates != null) {
            int size = coordinates.size();
            if (size >= OperationMode.MEASURE_POLYGON.minPoints && size <= OperationMode.MEASURE_POLYGON.maxPoints)
                result = prepareGeometry(OperationMode.MEASURE_POLYGON, coordinates, false, -1);
            else if (size >= OperationMode.MEASURE_LINE.minPoints && size <= OperationMode.MEASURE_LINE.maxPoints)
                result = prepareGeometry(OperationMode.MEASURE_LINE, coordinates, false, -1);
            else if (size >= OperationMode.MEASURE_POINT.minPoints && size <= OperationMode.MEASURE_POINT.maxPoints)
                result = prepareGeometry(OperationMode.MEASURE_POINT, coordinates, false, -1);
        }
        return result;
    }

    /**
     * Create a geometry from measured coordinates.
     *
     * @param multi Create polygon or multi polygon
     * @return created geometry
     */
    public static Geometry prepareGeometry(OperationMode mode, List<Coordinate> coords, boolean multi, int measurementSRID) {
        Geometry result;

        // A default factory is used; the SRID is set on each geometry instead.
        GeometryFactory geometryFactory = new GeometryFactory();

        switch (mode) {
            case MEASURE_POINT:
                result = geometryFactory.createPoint(coords.get(0));
                result.setSRID(measurementSRID);
                break;
            case MEASURE_LINE:
                result = geometryFactory.createLineString(coords.toArray(new Coordinate[coords.size()]));
                result.setSRID(measurementSRID);
                // With multi set, the line becomes the only member of a MultiLineString, and the
                // SRID is set again because the wrapper is a new geometry.
                if (multi) {
                    result = geometryFactory.createMultiLineString(new LineString[]{(LineString) result});
                    result.setSRID(measurementSRID);
                }
                break;
            case MEASURE_POLYGON:
                // The input is expected unclosed, and a copy of the first vertex is appended; for
                // example, A,B,C gives the ring A,B,C,A.
                Coordinate[] polyCoords = new Coordinate[coords.size() + 1];
                System.arraycopy(coords.toArray(new Coordinate[coords.size()]), 0, polyCoords, 0, coords.size());
                polyCoords[polyCoords.length - 1] = new Coordinate(coords.get(0));
                result = geometryFactory.createPolygon(polyCoords);
                result.setSRID(measurementSRID);
                if (multi) {
                    result = geometryFactory.createMultiPolygon(new Polygon[]{(Polygon) result});
                    result.setSRID(measurementSRID);
                }
                break;
            default:
                // Any mode other than the three measurement modes is rejected.
                throw new IllegalArgumentException("Unknown operation mode: " + mode.toString());
        }
        return result;
    }


    /**
     * Returns the bounding rectangle of a measured line or polygon. Point mode, any other mode, or
     * a count outside the mode's range gives null.
     */
    public static Polygon getGeometryExtent(OperationMode mode, List<Coordinate> coordinates) {
        int size = coordinates.size();

        if (size >= mode.minPoints && size <= mode.maxPoints) {
            GeometryFactory gf = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
            switch (mode) {
                case MEASURE_POLYGON:
                    Coordinate[] polyCoords = new Coordinate[coordinates.size() + 1];
                    System.arraycopy(coordinates.toArray(new Coordinate[coordinates.size()]), 0, polyCoords, 0, coordinates.size());
                    polyCoords[polyCoords.length - 1] = new Coordinate(coordinates.get(0));
                    return envelopeToPolygon(gf, gf.createPolygon(polyCoords).getEnvelopeInternal());
                case MEASURE_LINE:
                    return envelopeToPolygon(gf, gf.createLineString(coordinates.toArray(new Coordinate[coordinates.size()])).getEnvelopeInternal());
            }
        }
        return null;
    }

    /**
     * The ring order is min/min, min/max, max/max, max/min and back to the start, so vertex 0 to 1
     * runs along the height and vertex 0 to 3 along the width. For example, x 0..4 and y 0..2 give
     * (0,0),(0,2),(4,2),(4,0),(0,0).
     */
    private static Polygon envelopeToPolygon(GeometryFactory gf, Envelope env) {
        return gf.createPolygon(new Coordinate[]{
                new Coordinate(env.getMinX(), env.getMinY()),
                new Coordinate(env.getMinX(), env.getMaxY()),
                new Coordinate(env.getMaxX(), env.getMaxY()),
                new Coordinate(env.getMaxX(), env.getMinY()),
                new Coordinate(env.getMinX(), env.getMinY())});
    }

    /**
     * Computes the map extent to zoom to. Counts in the line range use the line's bounding
     * rectangle, and counts in the point range use the single point grown to at least nMetersInCrs
     * across. Other counts give null.
     */
    public static MapExtent getGeometryMapExtent(List<Coordinate> coordinates){
        int size = coordinates.size();
        MapExtent extent = null;
        if(size >= OperationMode.MEASURE_LINE.minPoints && size <= OperationMode.MEASURE_LINE.maxPoints)
            extent = JtsGeometryHelper.getMapExtent(getGeometryExtent(OperationMode.MEASURE_LINE, coordinates));
        else if(size >= OperationMode.MEASURE_POINT.minPoints && size <= OperationMode.MEASURE_POINT.maxPoints) {
            // If the database lookup throws, the minimum stays 0 and that value is passed on.
            double minExtentDiameter = 0;
            try {
                minExtentDiameter = AMLDatabase.getInstance().nMetersInCrs();
            } catch (Exception e) {
                e.printStackTrace();
            }
            extent = JtsGeometryHelper.getMapExtent(JtsGeometryHelper.createPoint(coordinates.get(0).x, coordinates.get(0).y))
                    .expandToIfSmaller(minExtentDiameter);
        }
        return extent;
    }

    /**
     * Move all coordinates in the list. The list is changed
     */
    public static void moveGeometry(List<Coordinate> coords, double deltaX, double deltaY) {
        // Each element is replaced rather than mutated, so Coordinate objects shared elsewhere
        // keep their old values. The z value is not carried over.
        ListIterator<Coordinate> i = coords.listIterator();
        while (i.hasNext()) {
            Coordinate c = i.next();
            i.set(new Coordinate(c.x + deltaX, c.y + deltaY));
        }
    }

    /**
     * Rotate all coordinates in the list around the centroid of their extent. The list is changed
     */
    public static void rotateGeometry(OperationMode mode, List<Coordinate> coords, double angle) {
        // The pivot is the center of the bounding rectangle, not the vertex centroid. The mode
        // must therefore be line or polygon with an in-range count, so that the extent exists. JTS
        // takes the angle in radians.
        Polygon extent = getGeometryExtent(mode, coords);
        AffineTransformation transformation = AffineTransformation.rotationInstance(angle, extent.getCentroid().getX(), extent.getCentroid().getY());
        ListIterator<Coordinate> i = coords.listIterator();
        while (i.hasNext()) {
            Coordinate source = i.next();
            // A fresh target coordinate keeps the source unchanged while it is being read.
            Coordinate result = new Coordinate();
            transformation.transform(source, result);
            i.set(result);
        }
    }

    /**
     * Creates a shape polygon sized to the given border and centered at its centroid
     */
    public static Polygon expandGeometry(GeometryShape shape, List<Coordinate> coordinates, double angle, Polygon border) {
        // Width and height come from the border's vertices 0-3 and 0-1, which matches the ring
        // order of envelopeToPolygon. For a border over x 0..4 and y 0..2, the width is measured
        // between (0,0) and (4,0) and the height between (0,0) and (0,2).
        double width = GeometryUtility.distance(
                JtsGeometryHelper.createMapPoint(border.getCoordinates()[0]),
                JtsGeometryHelper.createMapPoint(border.getCoordinates()[3]));

        double height = GeometryUtility.distance(
                JtsGeometryHelper.createMapPoint(border.getCoordinates()[0]),
                JtsGeometryHelper.createMapPoint(border.getCoordinates()[1]));

        MapPoint center = JtsGeometryHelper.createMapPoint(border.getCentroid());

        // The vertex count is passed on, and the border's SRID is used for both SRID arguments.
        return ObjectModeHelper.createShapeGeometry(
                shape,
                center,
                angle,
                coordinates.size(),
                width,
                height,
                border.getSRID(),
                border.getSRID());
    }

    /**
     * Transform all coordinates in the list. The list is changed
     */
    public static void transformCoordinates(List<Coordinate> coords, int fromSrs, int toSrs) {
        // The transformation is built once and then applied to each coordinate, with each result
        // replacing its element in the list.
        SRSTransformation transformation = new SRSTransformation(fromSrs, toSrs);
        ListIterator<Coordinate> i = coords.listIterator();
        while (i.hasNext()) {
            Coordinate c = i.next();
            i.set(transformation.getTransformation().transform(c));
        }
    }
}
