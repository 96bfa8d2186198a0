/*
 * Computes straight-line distance as the square root of dx squared plus dy squared; every overload
 * converts its points to doubles and delegates to the four-double version.
 */
package pl.com.norveno.android.mapview;

import android.graphics.Point;
import android.graphics.PointF;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

/**
 * Euclidean distances between screen or map points.
 */
public final class GeometryUtility {

	private GeometryUtility() {
	}

	public static double distance(double x1, double y1, double x2, double y2) {
		double dx = x2 - x1;
		double dy = y2 - y1;
		// Example: (0,0) to (3,4) gives dx 3 and dy 4, so sqrt(9 + 16) = 5.
		return Math.sqrt(dx * dx + dy * dy);
	}

	public static double distance(float x1, float y1, float x2, float y2) {
		// Casting the first argument to double makes the call resolve to the double overload;
		// without the cast, this float version would call itself endlessly.
		return distance((double) x1, y1, x2, y2);
	}

	public static double distance(Point p1, Point p2) {
		return distance((double) p1.x, p1.y, p2.x, p2.y);
	}

	public static double distance(PointF p1, PointF p2) {
		return distance((double) p1.x, p1.y, p2.x, p2.y);
	}

	public static double distance(MapPoint p1, MapPoint p2) {
		return distance(p1.x, p1.y, p2.x, p2.y);
	}

	public static double distance(Coordinate c1, Coordinate c2) {
		return distance(c1.x, c1.y, c2.x, c2.y);
	}
}
