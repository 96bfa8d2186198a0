package pl.com.norveno.android.geo;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.commons.geo.UnitsConverter;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasureHelper {

	private static final String UTM_SOUTH_PROJ = "+proj=utm +zone=%d +south +ellps=WGS84 +datum=WGS84 +units=m +no_defs";
	private static final String UTM_PROJ = "+proj=utm +zone=%d +ellps=WGS84 +datum=WGS84 +units=m +no_defs";

	/**
	 * Constants for Vincenty direct and inverse methods.
	 */
	private static final double majorRadius = 6.378137E06;
	private static final double ellipsoidFlattening = 0.0033528106647474805;
	/**
	 * Also used as the sphere radius in calcCoordsAtDistance.
	 */
	private static final double semiMinorAxis = 6.3567523142E06;
	private static final String POLYGON_GEOMETRY_TYPE = "Polygon";
	private static final String MULTIPOLYGON_GEOMETRY_TYPE = "MultiPolygon";

	/**
	 * Calculates length of line in meters on a sphere, from coordinates
	 * transformed to WGS84
	 * 
	 * @param points
	 * @param sourceSRS
	 * @return length of geometry in meters
	 */
	public static double measureLineLength(List<Coordinate> points,
			int sourceSRS) {
		Coordinate[] pointsArray = points.toArray(new Coordinate[points.size()]);
		return measureLineLength(pointsArray, sourceSRS);
	}

	/**
	 * Calculate UTM zone from Longitude and Latitude of a geographic point
	 * @param latitude			latitude of a point
	 * @param longitude			longitude of a point
	 * @return					UTM zone with its proj definition and EPSG code
	 */
	private static UtmZone getUtmEpsgFromLatLong(double latitude, double longitude) {
		// Standard 6-degree zones counted from 180°W, numbered 1 to 60.
		int zoneLongitude = (int) Math.floor((longitude + 180.0) / 6.0) + 1;
		
		// Special zone for Norway
		if (latitude >= 56.0 && latitude < 64.0 && longitude >= 3.0
				&& longitude < 12.0)
			zoneLongitude = 32;

		// Special zones for Svalbard
		if (latitude >= 72.0 && latitude < 84.0) {
			if (longitude >= 0.0 && longitude < 9.0)
				zoneLongitude = 31;
			else if (longitude >= 9.0 && longitude < 21.0)
				zoneLongitude = 33;
			else if (longitude >= 21.0 && longitude < 33.0)
				zoneLongitude = 35;
			else if (longitude >= 33.0 && longitude < 42.0)
				zoneLongitude = 37;
		}

		int latZoneAdd = (latitude >= 0.0) ? 6 : 7;

		// EPSG code 326zz for the north and 327zz for the south; e.g. lat 52, lon 21 gives zone
		// floor(201/6)+1 = 34 and code 32634.
		int zoneNumber = Integer.valueOf(String.format(Locale.getDefault(),
				"32%d%02d", latZoneAdd, zoneLongitude));
		String proj = null;

		if (latitude >= 0.0) {
			proj = String.format(Locale.getDefault(), UTM_PROJ, zoneLongitude);
		} else {
			proj = String.format(Locale.getDefault(), UTM_SOUTH_PROJ, zoneLongitude);
		}

		return new UtmZone(proj, zoneNumber);
	}

	/**
	 * Calculates length of line in meters on a sphere, from coordinates
	 * transformed to WGS84
	 * 
	 * @param points
	 * @param sourceSRS
	 * @return length of geometry in meters
	 */
	public static double measureLineLength(Coordinate[] points, int sourceSRS) {
		{
			// Null input or fewer than two points has no length.
			if (points == null || points.length < 2)
				return 0;

			Coordinate[] coordinatesWgs;

			if (sourceSRS != SpatialReferenceSystem.WGS84.srid) {
				SRSTransformation trans = new SRSTransformation(sourceSRS,
						SpatialReferenceSystem.WGS84.srid);

				coordinatesWgs = trans.getTransformation().transform(points);
			} else {
				coordinatesWgs = points;
			}

			List<LatLng> coordsInLatLng = new ArrayList<LatLng>(
					coordinatesWgs.length);

			for (Coordinate coordinate : coordinatesWgs) {
				// LatLng takes latitude first, so y (latitude) goes before x (longitude).
				coordsInLatLng
						.add(new LatLng(coordinate.y, coordinate.x));
			}

			// Sums great-circle segments on a sphere, not the ellipsoid used by
			// calcAzimuthAndDistance.
			return SphericalUtil.computeLength(coordsInLatLng);
		}

	}

	/**
	 * Calculates area of polygon in square meters on a sphere, from
	 * coordinates transformed to WGS84
	 * 
	 * @param points
	 * @param sourceSRS
	 * @return area of polygon in square meters
	 */
	public static double measurePolygonArea(List<Coordinate> points,
			int sourceSRS) {
		int points_length = points.size();
		if (points_length < 3)
			return 0;

		boolean isPointEquals = points.get(0).equals(
				points.get(points_length - 1));

		// A JTS LinearRing needs a closed ring of at least 4 coordinates, so an open ring is
		// closed, and a closed 3-point ring gets another copy of the first point. This adds to the
		// caller's list.
		if (!isPointEquals || points_length == 3) {
			points.add(new Coordinate(points.get(0)));
			points_length++;
		}

		Coordinate[] coordinatesArray = new Coordinate[points_length];
		for (int i = 0; i < points_length; i++) {
			coordinatesArray[i] = points.get(i);
		}

		GeometryFactory geometryFactory = new GeometryFactory();

		LinearRing linearRing = geometryFactory
				.createLinearRing(coordinatesArray);
		Polygon polygon = new Polygon(linearRing, null, geometryFactory);
		return measurePolygonArea(polygon, sourceSRS);

	}

	/**
	 * Calculates area of polygon in square meters on a sphere, from
	 * coordinates transformed to WGS84
	 * 
	 * @param geometry
	 *            source geometry
	 * @param sourceSRS
	 * @return area of geometry in square meters
	 */
	public static double measurePolygonArea(Geometry geometry, int sourceSRS) {

		// Any geometry other than Polygon or MultiPolygon measures 0.
		if (!POLYGON_GEOMETRY_TYPE.equalsIgnoreCase(geometry.getGeometryType())
				&& !MULTIPOLYGON_GEOMETRY_TYPE.equalsIgnoreCase(geometry
						.getGeometryType())) {
			return 0;
		}

		SRSTransformation trans = null;

		if (sourceSRS != SpatialReferenceSystem.WGS84.srid) {
			trans = new SRSTransformation(sourceSRS,
					SpatialReferenceSystem.WGS84.srid);
		}

		// Each polygon is measured on its own: exterior ring area minus its holes.
		double area = 0;
		for (int i = 0; i < geometry.getNumGeometries(); i++) {
			Polygon polygon = (Polygon) geometry.getGeometryN(i);
			area += measureRingArea(polygon.getExteriorRing().getCoordinates(), trans);
			for (int j = 0; j < polygon.getNumInteriorRing(); j++) {
				area -= measureRingArea(polygon.getInteriorRingN(j).getCoordinates(), trans);
			}
		}

		return area;

	}

	private static double measureRingArea(Coordinate[] ring, SRSTransformation trans) {
		Coordinate[] coordinatesWgs;

		if (trans != null) {
			coordinatesWgs = trans.getTransformation().transform(ring);
		} else {
			coordinatesWgs = ring;
		}

		List<LatLng> coordsInLatLng = new ArrayList<LatLng>(
				coordinatesWgs.length);

		for (Coordinate coordinate : coordinatesWgs) {
			coordsInLatLng.add(new LatLng(coordinate.y, coordinate.x));
		}

		return SphericalUtil.computeArea(coordsInLatLng);
	}

	/**
	 * Distance in meters between two points. Series of coordinates: [longitude,
	 * latitude]
	 * 
	 * @return distance
	 */
	public static double calcDistance(Coordinate coord1, Coordinate coord2) {
		double distance = 0.0;

		if (coord1.x != coord2.x || coord1.y != coord2.y) {
			DistanceBearing db = calcAzimuthAndDistance(coord1, coord2);
			distance = db.distance;
		}

		return distance;
	}

	/**
	 * calculate azimuth and distance in meters between two points using the
	 * Vincenty inverse formula. Series of coordinates: [longitude, latitude]
	 * 
	 * @return object with distance and bearing between two coordinates
	 */
	public static DistanceBearing calcAzimuthAndDistance(Coordinate coord1,
			Coordinate coord2) {

		// Identical points would make sinSigma zero and the division computing sinAlpha would
		// divide by zero, so they return early.
		if (coord1.x == coord2.x && coord1.y == coord2.y)
			return new DistanceBearing(0, 0);

		// convert decimal degrees to radians
		double lat1 = Math.toRadians(coord1.y);
		double lon1 = Math.toRadians(coord1.x);
		double lat2 = Math.toRadians(coord2.y);
		double lon2 = Math.toRadians(coord2.x);

		double L = lon2 - lon1;
		double U1 = Math.atan((1 - ellipsoidFlattening) * Math.tan(lat1));
		double U2 = Math.atan((1 - ellipsoidFlattening) * Math.tan(lat2));
		double sinU1 = Math.sin(U1);
		double cosU1 = Math.cos(U1);
		double sinU2 = Math.sin(U2);
		double cosU2 = Math.cos(U2);

		double sinLambda = 0;
		double cosLambda = 0;
		double sinSigma = 0;
		double cosSigma = 0;
		double sigma = 0;
		double sinAlpha = 0;
		double cosSqAlpha = 0;
		double cos2SigmaM = 0;

		double lambda = L;
		double lambdaP = 2 * Math.PI;

		int iterLimit = 20;
		// Loops at most 19 times, since the counter is decremented before each check; the loop
		// ends once lambda changes by no more than 1e-12 radians.
		while (Math.abs(lambda - lambdaP) > 1e-12 && --iterLimit > 0) {
			sinLambda = Math.sin(lambda);
			cosLambda = Math.cos(lambda);
			sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
					+ (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)
					* (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));

			cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
			sigma = Math.atan2(sinSigma, cosSigma);
			sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
			cosSqAlpha = Math.cos(Math.asin(sinAlpha))
					* Math.cos(Math.asin(sinAlpha));
			cos2SigmaM = cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;

			double C = ellipsoidFlattening / 16 * cosSqAlpha
					* (4 + ellipsoidFlattening * (4 - 3 * cosSqAlpha));

			lambdaP = lambda;
			lambda = L
					+ (1 - C)
					* ellipsoidFlattening
					* Math.sin(Math.asin(sinAlpha))
					* (sigma + C
							* sinSigma
							* (cos2SigmaM + C * cosSigma
									* (-1 + 2 * cos2SigmaM * cos2SigmaM)));
		}
		// iteration did not converge
		if (iterLimit == 0) {
			return new DistanceBearing(0, 0);
		}

		double uSq = cosSqAlpha * (majorRadius * majorRadius - semiMinorAxis * semiMinorAxis)
				/ (semiMinorAxis * semiMinorAxis);
		double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
		double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
		double deltaSigma = B
				* sinSigma
				* (cos2SigmaM + B
						/ 4
						* (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) - B / 6 * cos2SigmaM
								* (-3 + 4 * sinSigma * sinSigma)
								* (-3 + 4 * cos2SigmaM * cos2SigmaM)));

		double distance = semiMinorAxis * A * (sigma - deltaSigma);

		// Adding PI turns the forward azimuth at the second point into the back bearing toward the
		// first point, in radians within (0, 2π].
		double course2 = Math.atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1
				* sinU2 * cosLambda)
				+ Math.PI;

		return new DistanceBearing(distance, course2);
	}

	/**
	 * Generate length text with unit depending on measurement length unit
	 * chosen by user from settings
	 * 
	 * @param baseContext
	 *            Application Context
	 * @param distance
	 *            calculated distance between two point
	 * @param distanceUnit
	 *            unit of distance from given distance
	 * @return string with calculated length + unit text
	 */
	public static String getLengthWithUnit(Context baseContext,
			double distance, LengthUnits distanceUnit) {
		return UnitsConverter.prepareAdjustedLengthString(
				baseContext,
				distance,
				distanceUnit,
				LengthUnits.valueOf(AppProperties.getInstance()
						.getMeasurementLengthUnit()));
	}

	/**
	 * Generate area text with unit depending on measurement area unit chosen
	 * by user from settings
	 * 
	 * @param baseContext
	 *            Application Context
	 * @param area
	 *            calculated area from set of points
	 * @param inputAreaUnit
	 *            unit of given area
	 * @return string with calculated area + unit text
	 */
	public static String getAreaWithUnit(Context baseContext, double area,
			AreaUnits inputAreaUnit) {
		return UnitsConverter.prepareAdjustedAreaString(
				baseContext,
				area,
				inputAreaUnit,
				AreaUnits.valueOf(AppProperties.getInstance()
						.getMeasurementAreaUnit()));
	}

	/**
	 * calculate coordinates for point at a specified distance and azimuth in
	 * UTM
	 * 
	 * @param baseCoordinate
	 * @param baseSrid
	 * @param returnSrid
	 * @param distance
	 * @param azimuth
	 * @return coordinate of the resulting point in returnSrid
	 */
	public static Coordinate calcCoordAtDistanceUTM(Coordinate baseCoordinate,
			int baseSrid, int returnSrid, double distance, double azimuth) {
		Coordinate coordinateFromBasePointWGS84;
		if (baseSrid != SpatialReferenceSystem.WGS84.srid) {
			SRSTransformation transBaseToWgs = new SRSTransformation(baseSrid,
					SpatialReferenceSystem.WGS84.srid);

			coordinateFromBasePointWGS84 = transBaseToWgs.getTransformation()
					.transform(baseCoordinate);
		} else {
			coordinateFromBasePointWGS84 = baseCoordinate;
		}

		// Zone is chosen from the start point only, so the offset point is computed in that zone
		// even if it lies across a zone edge.
		UtmZone utmZone = getUtmEpsgFromLatLong(
				coordinateFromBasePointWGS84.y, coordinateFromBasePointWGS84.x);
		SRSTransformation transWgsToUTM = new SRSTransformation(
				SpatialReferenceSystem.WGS84.srid, utmZone.getProj(), utmZone.getEpsg());

		Coordinate baseCoordBaseOnWgS84 = transWgsToUTM.getTransformation()
				.transform(coordinateFromBasePointWGS84);

		Coordinate newPointCoordinate = JtsGeometryHelper
				.getCoordinateFromBasePoint(baseCoordBaseOnWgS84, azimuth,
						distance);
		// Skips a second transformation when the caller already wants the zone's own EPSG.
		if (returnSrid == utmZone.getEpsg()) {
			return newPointCoordinate;
		}

		SRSTransformation transFromUtmToSrc = new SRSTransformation(
				utmZone.getProj(), utmZone.getEpsg(), returnSrid);
		Coordinate result = transFromUtmToSrc.getTransformation().transform(
				newPointCoordinate);

		return result;
	}

	/**
	 * Keeps a proj definition together with the EPSG code it was built for, so both
	 * transformations in calcCoordAtDistanceUTM use the same zone.
	 */
	private static class UtmZone {
		private String proj;
		private int epsg;

		public UtmZone(String proj, int epsg) {
			this.proj = proj;
			this.epsg = epsg;
		}

		public String getProj() {
			return proj;
		}

		public int getEpsg() {
			return epsg;
		}
	}

	/**
	 * TODO OSTROZNIE TO MA BYC X I Y A NIE LAT/LNG Calculates coordinates in
	 * WGS84 on given distance in and azimuth
	 * 
	 * @param lat1
	 *            start latitude in radians
	 * @param lon1
	 *            start longitude in radians
	 * @param d
	 *            distance in meters
	 * @param radial
	 *            azimuth in radians
	 * @return result point in degrees
	 */
	public static MapPoint calcCoordsAtDistance(double lat1, double lon1,
			double d, double radial) {
		// The Coordinate is built as (lat, lon), so the MapPoint gets latitude as its first value
		// and longitude as its second, in degrees.
		Coordinate coordinate = calcCoordsAtDistance(new Coordinate(lat1, lon1),d , radial);
		return new MapPoint(coordinate.x, coordinate.y);
	}
	
	
	/**
	 * Spherical offset with earth radius semiMinorAxis. Input point.x is read as latitude and
	 * point.y as longitude, both in radians; the result holds latitude in x and longitude in y, in
	 * degrees.
	 */
	public static Coordinate calcCoordsAtDistance(Coordinate point, double distanceInMeters, double azimuth) {

		double lat2, lon2;
		double distanceInMeters1 = distanceInMeters / semiMinorAxis;

		lat2 = Math.asin(Math.sin(point.x) * Math.cos(distanceInMeters1) + Math.cos(point.x) * Math.sin(distanceInMeters1)
				* Math.cos(azimuth));
		lon2 = point.y + Math.atan2(Math.sin(azimuth) * Math.sin(distanceInMeters1) * Math.cos(point.x),
				Math.cos(distanceInMeters1) - Math.sin(point.x) * Math.sin(lat2));
		// Wraps longitude into [-π, π): 3.5 becomes mod(6.64, 2π) - π ≈ -2.78.
		lon2 = mod(lon2 + Math.PI, 2 * Math.PI) - Math.PI;

		return new Coordinate(Math.toDegrees(lat2), Math.toDegrees(lon2));

	}

	/**
	 * Returns a value in [0, y) for finite input; the int cast truncates toward zero, so negatives
	 * get y added, e.g. mod(-1, 2π) ≈ 5.28.
	 */
	private static double mod(double x, double y) {
		double result = x - (int)(x / y) * y;
		if (result < 0)
			result += y;
		return result;
	}
}
