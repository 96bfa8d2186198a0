/*
 * Static helpers that convert between JTS geometries and coordinates, Android PointF and RectF,
 * and the map library's MapPoint and MapExtent. They also do a few planar calculations: distance,
 * a point offset by bearing and distance, a point near the middle of a line, and the angle of a
 * fitted line. Every JTS geometry built here comes from one shared GeometryFactory and carries its
 * settings. No other state is kept, so the methods can be called in any order.
 */
package pl.com.norveno.android.geo;

import android.graphics.PointF;
import android.graphics.RectF;

import com.vividsolutions.jts.algorithm.CentroidPoint;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

public final class JtsGeometryHelper
{
	/**
	 * A no-argument GeometryFactory uses floating precision and SRID 0, and every point and
	 * polygon built here inherits them.
	 */
	private static final GeometryFactory geometryFactoryDefault = new GeometryFactory();

	public static Point createPoint(double x, double y)
	{
		return geometryFactoryDefault.createPoint(new Coordinate(x, y));
	}
	
	public static Point createPoint(MapPoint mapPoint)
	{
		return createPoint(mapPoint.x, mapPoint.y);
	}

	// konwersja prostokątnego obszaru na postac clockwise polygon
	public static Polygon createPolygonFromExtent(MapExtent extent)
	{
		// The corners go from min/min up to min/max, across to max/max, then down to max/min.
		Coordinate[] coordinates = new Coordinate[5];
		coordinates[0] = new Coordinate(extent.getMinX(), extent.getMinY());
		coordinates[1] = new Coordinate(extent.getMinX(), extent.getMaxY());
		coordinates[2] = new Coordinate(extent.getMaxX(), extent.getMaxY());
		coordinates[3] = new Coordinate(extent.getMaxX(), extent.getMinY());
		// The same Coordinate closes the ring; JTS rejects a LinearRing whose first and last
		// points differ.
		coordinates[4] = coordinates[0];

		LinearRing exteriorRing = geometryFactoryDefault.createLinearRing(coordinates);

		// Null holes give a polygon with only this exterior ring.
		return geometryFactoryDefault.createPolygon(exteriorRing, null);
	}
	
	public static MapPoint createMapPoint(Coordinate coordinate)
	{
		return new MapPoint(coordinate.x, coordinate.y);
	}
	
	public static MapPoint createMapPoint(Point Point)
	{
		return new MapPoint(Point.getX(), Point.getY());
	}
	
	public static Coordinate createCoordinate(Point point)
	{
		return new Coordinate(point.getX(), point.getY());
	}
	
	public static Coordinate createCoordinate(PointF pointF)
	{
		return new Coordinate(pointF.x, pointF.y);
	}
	
	public static Coordinate createCoordinate(MapPoint mapPoint)
	{
		return new Coordinate(mapPoint.x, mapPoint.y);
	}
	
	public static MapExtent getMapExtent(Geometry geometry)
	{
		// The result stays null for a null or empty geometry, or when JTS reports a null envelope.
		MapExtent extent = null;
	
		if (geometry!= null && !geometry.isEmpty()) {
			Envelope envelope = geometry.getEnvelopeInternal();
			
			if (!envelope.isNull()) {
				extent = new MapExtent(envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY());
			}
		}

		return extent;
	}
	
	
	public static GeometryType getGeometryType(Geometry geometry)
	{
		if (geometry == null)
		{
			throw new IllegalArgumentException("Geometry cannot be a null reference.");
		}

		// The JTS type name, such as "LineString" or "MultiPolygon", is matched to GeometryType
		// ignoring case.
		return GeometryType.valueOfIgnoreCase(geometry.getGeometryType());
	}
	
	/**
	 * Returns coordinates array with set points as in:
	 * -START POINT        - left bottom corner 2D coordinate
	 * -RIGHT BOTTOM CORNER - 2D coordinate
	 * -RIGHT TOP CORNER    - 2D coordinate
	 * -LEFT TOP CORNER     - 2D coordinate
	 * -END POINT		   - back in left bottom corner 2D coordinate
	 * 
	 * Returns null if given parameter was empty or null.
	 * 
	 * @param RectF rectangle - RectF object to get coordinates from
	 * @return Coordinate[] - as described above
	 */
	public static Coordinate[] getCoordinates(RectF rectangle){
		// RectF.isEmpty is true when left >= right or top >= bottom, so zero-size or inverted
		// rectangles also return null.
		if(rectangle==null || rectangle.isEmpty()){
			return null;
		}
		Coordinate[] linearRingCoords = new Coordinate[] {
				new Coordinate(rectangle.left, rectangle.bottom),
				new Coordinate(rectangle.right, rectangle.bottom),
				new Coordinate(rectangle.right, rectangle.top),
				new Coordinate(rectangle.left, rectangle.top),
				new Coordinate(rectangle.left, rectangle.bottom)};
		return linearRingCoords;
	}
	
	public static Point getAverageFromCoords(Coordinate[] coordinates){
		// CentroidPoint gives the plain mean of the coordinates, counting each occurrence. For
		// example, the closed ring that getCoordinates builds for left 0, top 0, right 2, bottom 2
		// repeats its first point, so it averages to (0.8, 1.2) rather than (1, 1).
		CentroidPoint cp = new CentroidPoint();
		for(int nco=0;nco<coordinates.length;nco++){
			cp.add(coordinates[nco]);
		}
		return geometryFactoryDefault.createPoint(cp.getCentroid());
	}
	
	public static double getDistanceBetween(Coordinate c1, Coordinate c2){
		//distance formula = sqrt(pow(xPart)+pow(yPart))
		
		double part_x = c1.x - c2.x;
		double part_y = c1.y - c2.y;
		return Math.sqrt(part_x * part_x + part_y * part_y);
	}
	
	/**
	 * The angle is a bearing in radians measured clockwise from the positive y (north) axis: sin
	 * gives the east offset and cos the north offset. From (0, 0), angle π/2 and distance 10 give
	 * about (10, 0).
	 */
	public static Coordinate getCoordinateFromBasePoint(double baseX, double baseY, double angle, double distance){
		double deastPart = distance * Math.sin(angle);
		double dnorthPart = distance * Math.cos(angle);
		double x = baseX + deastPart;
		double y = baseY + dnorthPart;
		return new Coordinate(x, y);
	}
	
	public static Coordinate getCoordinateFromBasePoint(Coordinate basePoint, double angle, double distance){
		return getCoordinateFromBasePoint(basePoint.x, basePoint.y, angle, distance);
	}
	
	public static Coordinate getCoordinateFromBasePoint(PointF basePoint, double angle, double distance){
		return getCoordinateFromBasePoint(basePoint.x, basePoint.y, angle, distance);
	}
	
	public static Coordinate findCenterPoint(Geometry geometry){
		// This is half the total length; for a polygon, getLength is the perimeter.
		double centerLength = geometry.getLength()/2;
		Coordinate[] coords = geometry.getCoordinates();
		Coordinate prevCoord = null;
		double startPointLength = 0.0;
		// The loop walks consecutive coordinates, adds up segment lengths, and returns the
		// midpoint of the first segment whose running total reaches half. For (0,0)-(10,0)-(12,0),
		// half is 6 and the first segment already reaches 10, so (5, 0) comes back rather than (6,
		// 0).
		for(Coordinate coord:coords){
			if(prevCoord!=null){
				startPointLength += JtsGeometryHelper.getDistanceBetween(prevCoord, coord);
				if(startPointLength>=centerLength){
					return new Coordinate((prevCoord.x+coord.x)/2, (prevCoord.y+coord.y)/2);
				}
			}
			prevCoord = coord;
		}
		// Reached when there is no segment, as with a single point or an empty geometry, because
		// the loop never has a previous coordinate.
		throw new IllegalStateException("Can not find center point");
	}
	
	/**
	 * Uses linear regression to calculate the angle of the line fitted to the coordinates.
	 */
	public static double calculateAngleOfLine(Coordinate[] coords){
		double sumx=0, sumy=0, sumx2=0, sumxy=0;
		for(Coordinate coord:coords){
			sumx+=coord.x;
			sumy+=coord.y;
			sumx2+=coord.x*coord.x;
			sumxy+=coord.x*coord.y;
		}
		
		// This is the least-squares slope a = (nΣxy − ΣxΣy)/(nΣx² − (Σx)²). For (0,0), (1,1),
		// (2,2): n is 3, Σx 3, Σy 3, Σx² 5 and Σxy 5, so a = 6/6 = 1. A set where every x is equal
		// makes the denominator zero.
		double a=(coords.length*sumxy-sumx*sumy)/(coords.length*sumx2-sumx*sumx);
		
		// atan returns radians in (−π/2, π/2) from the x axis, so the example gives π/4, and the
		// direction along the line is not kept.
		return Math.atan(a);
	}
}
