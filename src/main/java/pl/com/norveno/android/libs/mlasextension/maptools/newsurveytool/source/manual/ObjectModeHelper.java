/*
 * Static geometry helpers for shape objects: a rectangle or ellipse polygon of a given area around
 * a point, the other side length that keeps the area when one side changes, and vector math for
 * handles and rotation. Sizes come from a square laid around the center in WGS84 by distance and
 * bearing, whose top and right edges are measured. JTS GeometricShapeFactory then builds the shape
 * from those lengths before conversion to the caller's reference system. Each target area is
 * shrunk by 1%.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import android.util.Pair;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.util.GeometricShapeFactory;

import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.mapview.GeometryUtility;

public class ObjectModeHelper {

    /**
     * Area used when generateGeometry receives -1.
     */
    private static final double DEFAULT_POLYGON_SIZE = 20000;
    public static final float MIN_POLYGON_SIZE = 10;
    public static final int MAX_POLYGON_SIZE = 300_000_000;

    /**
     * Point on the ray from the first through the second coordinate, at distance dist from the
     * first; k scales the direction vector to length dist. For (0,0), (3,4) and dist 10: d = 25, k
     * = 2, result (6,8). Coincident inputs make d zero and the result non-finite.
     */
    public static Coordinate getThirdCoord(Coordinate firstCoord, Coordinate secondCoord,
            double dist) {
        //x1, y1 starting point
        double x1 = firstCoord.x, y1 = firstCoord.y;
        double x2 = secondCoord.x, y2 = secondCoord.y;
        double xx = x2 - x1;
        double yy = y2 - y1;
        double d = Math.pow(xx, 2) + Math.pow(yy, 2);
        double k = Math.sqrt(Math.pow(dist, 2) / d);
        return new Coordinate(x1 + xx * k, y1 + yy * k);
    }

    /**
     * Completes a parallelogram by adding the first-to-third offset to the second point, e.g.
     * (0,0), (4,0), (0,2) give (4,2).
     */
    public static Coordinate getFourth(Coordinate firstCoord, Coordinate secondCoord,
            Coordinate thirdCoord) {
        return new Coordinate(secondCoord.x + (thirdCoord.x - firstCoord.x),
                secondCoord.y + (thirdCoord.y - firstCoord.y));
    }

    /**
     * Midpoint of the two coordinates.
     */
    public static Coordinate getCenterCoord(Coordinate firstCoord, Coordinate secondCoord) {
        double newX = firstCoord.x + secondCoord.x;
        double newY = firstCoord.y + secondCoord.y;
        newX = newX / 2;
        newY = newY / 2;
        return new Coordinate(newX, newY);
    }

    /**
     * Angle in radians of the vector from the touch point to the center, turned a quarter turn;
     * center (0,0) and touch (0,-1) give atan2(1,0) + π/2 = π.
     */
    public static double getAngle(Point centerPoint, Point touchPoint) {
        return Math.atan2(centerPoint.getY() - touchPoint.getY(),
                centerPoint.getX() - touchPoint.getX()) + Math.toRadians(90);
    }

    /**
     * Other axis of an ellipse whose first axis becomes newSideLength while keeping the current
     * area. The circle conversion and 1% margin match generateGeometry, and generalSize gives the
     * bounding box. Solving π·(a/2)·(b/2) = ellipseArea for b gives 4·ellipseArea / (π·a).
     */
    public static double calcNewEllipseSide(double area, MapPoint center,
            double newSideLength, int headerMetricReferenceSystem) {
        // A circle of area A has radius √(A/π), so its bounding square has area 4A/π.
        double circleArea = (4 * area / Math.PI);//m^2
        double newSquareAreaInside = circleArea - (0.01d * circleArea);//m^2
        double newSquwareSide = Math.sqrt(newSquareAreaInside);
        // Half the diagonal of a square with this side, which is the distance from the center to
        // each corner.
        double mPerSquareS = (newSquwareSide / 2) * Math.sqrt(2);

        Pair<Double, Double> generalSize = generalSize(center, headerMetricReferenceSystem,
                mPerSquareS);
        double ellipseArea = (generalSize.first / 2) * (generalSize.second / 2) * Math.PI;
        double newSide = (ellipseArea) / (Math.PI * (newSideLength / 4));
        return newSide;
    }

    /**
     * Rectangle counterpart: the box of a square of area 0.99·A is measured, and the other side
     * keeps that area. A = 10000 gives a side of about 99.5, so newSideLength 50 yields roughly
     * 9900 / 50 = 198.
     */
    public static double calcNewRectSide(double area, MapPoint center, double newSideLength,
            int headerMetricReferenceSystem) {
        double s = Math.sqrt(area - (0.01 * area));
        double mPerSquareS = (s / 2) * Math.sqrt(2);

        Pair<Double, Double> generalSize = generalSize(center, headerMetricReferenceSystem,
                mPerSquareS);
        return (generalSize.first) * (generalSize.second) / newSideLength;
    }

    /**
     * Converts the center to WGS84 when needed and finds corners mPerAxis away at bearings 315°,
     * 45° and 135°, taking the y then x components in radians. It converts the corners back and
     * returns the lengths of the top edge (left-top to right-top) and right edge (right-top to
     * right-bottom).
     */
    private static Pair<Double, Double> generalSize(MapPoint center, int headerMetricReferenceSystem,
            double mPerAxis) {
        MapPoint correctPosition;
        if (headerMetricReferenceSystem != SpatialReferenceSystem.WGS84.srid) {
            SRSTransformation st = new SRSTransformation(headerMetricReferenceSystem,
                    SpatialReferenceSystem.WGS84.srid);
            correctPosition = st.transform(center);
        } else {
            correctPosition = center;
        }
        MapPoint leftTop;
        MapPoint rightTop;
        MapPoint rightBottom;
        leftTop = MeasureHelper.calcCoordsAtDistance(Math.toRadians(correctPosition.y),
                Math.toRadians(correctPosition.x),
                mPerAxis, Math.toRadians(315));
        rightTop = MeasureHelper.calcCoordsAtDistance(Math.toRadians(correctPosition.y),
                Math.toRadians(correctPosition.x),
                mPerAxis, Math.toRadians(45));
        rightBottom = MeasureHelper.calcCoordsAtDistance(Math.toRadians(correctPosition.y),
                Math.toRadians(correctPosition.x),
                mPerAxis, Math.toRadians(135));

        if (headerMetricReferenceSystem != SpatialReferenceSystem.WGS84.srid) {
            SRSTransformation st = new SRSTransformation(SpatialReferenceSystem.WGS84.srid,
                    headerMetricReferenceSystem);
            // Corner components are passed in swapped order before converting back.
            leftTop = st.transform(new MapPoint(leftTop.y, leftTop.x));
            rightTop = st.transform(new MapPoint(rightTop.y, rightTop.x));
            rightBottom = st.transform(new MapPoint(rightBottom.y, rightBottom.x));
        }

        double newXCenterDistance = GeometryUtility.distance(leftTop, rightTop);
        double newYCenterDistance = GeometryUtility.distance(rightTop, rightBottom);

        return new Pair<Double, Double>(newXCenterDistance, newYCenterDistance);
    }

    public static Polygon generateGeometry(GeometryShape geometryShape, MapPoint mapPoint, double area,
            int srid) {
        // -1 is the marker for "use the default area".
        if (area == -1) {
            area = DEFAULT_POLYGON_SIZE;
        }
        if (srid != SpatialReferenceSystem.WGS84.srid) {
            SRSTransformation st = new SRSTransformation(srid, SpatialReferenceSystem.WGS84.srid);
            mapPoint = st.transform(mapPoint);
        }
        double mPerXSquareS;
        // Square side per shape: √(0.99·A) for a rectangle, and the same applied to the bounding
        // square area 4A/π for a circle. The default 20000 gives about 140.7 and 158.8; any other
        // shape throws.
        switch (geometryShape) {
            case RECTANGLE:
                mPerXSquareS = Math.sqrt(area - (0.01d * area));
                break;
            case CIRCLE:
                double triangleAreaToCircle = (4 * area / Math.PI);
                mPerXSquareS = Math.sqrt(triangleAreaToCircle - (0.01d * triangleAreaToCircle));//bufor aby zawsze mieściło się w okreslonym obszarze
                break;
            default:
                throw new IllegalArgumentException("I don't know this shape: " + geometryShape.toString());
        }

        // Center-to-corner distance, about 99.5 and 112.3 for those two examples.
        double mPerSquareS = (mPerXSquareS / 2) * Math.sqrt(2);
        Coordinate leftTopCoord = JtsGeometryHelper.createCoordinate(MeasureHelper
                .calcCoordsAtDistance(Math.toRadians(mapPoint.y), Math.toRadians(mapPoint.x),
                        mPerSquareS, Math.toRadians(315)));
        Coordinate rightTopCoord = JtsGeometryHelper.createCoordinate(MeasureHelper
                .calcCoordsAtDistance(Math.toRadians(mapPoint.y), Math.toRadians(mapPoint.x),
                        mPerSquareS, Math.toRadians(45)));

        Coordinate rightBottomCoord = JtsGeometryHelper.createCoordinate(MeasureHelper
                .calcCoordsAtDistance(Math.toRadians(mapPoint.y), Math.toRadians(mapPoint.x),
                        mPerSquareS, Math.toRadians(135)));

        // These lengths are measured between WGS84 coordinates and become width and height; the
        // shape is built unrotated in WGS84 and converted to srid afterwards.
        double newXCenterDistance = GeometryUtility.distance(leftTopCoord, rightTopCoord);
        double newYCenterDistance = GeometryUtility.distance(rightTopCoord, rightBottomCoord);

        return createShapeGeometry(geometryShape, mapPoint,
                0, calcNumberOfPoints(geometryShape, area),
                newXCenterDistance, newYCenterDistance,
                SpatialReferenceSystem.WGS84.srid, srid);
    }

    /**
     * Any shape other than RECTANGLE becomes an ellipse; the polygon is built with the wgsSRS SRID
     * and converted to doubleColumnSRS only when the two differ.
     */
    public static Polygon createShapeGeometry(GeometryShape geometryShape, MapPoint centerPoint,
            double angle, int points,
            double newWidth, double newHeight, int wgsSRS, int doubleColumnSRS) {
        GeometryFactory gf = new GeometryFactory(
                new PrecisionModel(PrecisionModel.FLOATING), wgsSRS);
        GeometricShapeFactory gsf = new GeometricShapeFactory(gf);
        Polygon polygon;
        gsf.setCentre(JtsGeometryHelper.createCoordinate(centerPoint));
        gsf.setRotation(angle);
        gsf.setNumPoints(points);
        gsf.setHeight(newHeight);
        gsf.setWidth(newWidth);

        SRSTransformation st = null;
        if (doubleColumnSRS != wgsSRS) {
            st = new SRSTransformation(wgsSRS, doubleColumnSRS);
        }

        if (((GeometryShape.RECTANGLE.equals(geometryShape)))) {
            polygon = gsf.createRectangle();
        } else {
            polygon = gsf.createEllipse();
        }

        if (st != null) {
            polygon = st.getTransformation().transform(polygon);
        }

        return polygon;
    }

    /**
     * Rectangles get 4 points; ellipses get enough segments that each chord bulges at most about
     * 0.1 units from a circle of the same area. Since cos(θ/2) = 1 − e/r and cos θ = 2cos²(θ/2) −
     * 1, θ is the largest step angle. Area 20000 gives r ≈ 79.8, θ ≈ 0.1001 and ceil(2π/θ) = 63.
     */
    private static int calcNumberOfPoints(GeometryShape geometryShape, double area) {
        int segments;
        if (geometryShape.equals(GeometryShape.RECTANGLE)) {
            segments = 4;
        } else {
            double radius = Math.sqrt(area / Math.PI);
            double deflectionAngle = 0.10f;
            double initialDegree = Math.acos(2 * Math.pow((1 - deflectionAngle / radius), 2) - 1);
            segments = (int) Math.ceil(2 * Math.PI / initialDegree);
        }
        return segments;
    }
}
