/*
 * Subclasses supply only the single-coordinate transform, and the array and geometry overloads are
 * built on it. The geometry path makes a geometry with the target factory, rewrites each
 * coordinate's x and y on that result, then marks it changed and sets the target SRID. The typed
 * overloads cast that result back to the input's kind.
 */
package pl.com.norveno.android.geo.proj4;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

/**
 * A coordinate transformation applied to JTS coordinates and geometries. Transformed geometries
 * are new objects made by a factory with the target precision model and SRID; the source is left
 * unchanged.
 */
public abstract class JtsTransformation {

	/**
	 * Its precision model and SRID apply to every geometry this transformation returns.
	 */
	protected final GeometryFactory geometryFactory;

	protected JtsTransformation(PrecisionModel precisionModel, int dstSRID) {
		this.geometryFactory = new GeometryFactory(precisionModel, dstSRID);
	}

	/**
	 * Transforms one coordinate into a new one; z is kept.
	 */
	public abstract Coordinate transform(Coordinate coordinate);

	public Coordinate[] transform(Coordinate[] coordinates) {
		Coordinate[] result = new Coordinate[coordinates.length];
		for (int i = 0; i < coordinates.length; i++) {
			result[i] = transform(coordinates[i]);
		}
		return result;
	}

	public Geometry transform(Geometry geometry) {
		// The filter below works on the geometry made here, never on the argument.
		Geometry result = geometryFactory.createGeometry(geometry);
		result.apply(new CoordinateFilter() {
			@Override
			public void filter(Coordinate coord) {
				Coordinate transformed = transform(coord);
				// Only x and y are overwritten, so z stays as it was.
				coord.x = transformed.x;
				coord.y = transformed.y;
			}
		});
		// Needed after coordinates change in place; without it the cached envelope would still
		// describe the old position.
		result.geometryChanged();
		// The result carries the target SRID whatever the input had.
		result.setSRID(geometryFactory.getSRID());
		return result;
	}

	public Point transform(Point point) {
		// The cast holds because the copy keeps the geometry kind.
		return (Point) transform((Geometry) point);
	}

	public MultiPoint transform(MultiPoint multiPoint) {
		return (MultiPoint) transform((Geometry) multiPoint);
	}

	public LineString transform(LineString lineString) {
		return (LineString) transform((Geometry) lineString);
	}

	public MultiLineString transform(MultiLineString multiLineString) {
		return (MultiLineString) transform((Geometry) multiLineString);
	}

	public Polygon transform(Polygon polygon) {
		return (Polygon) transform((Geometry) polygon);
	}

	public MultiPolygon transform(MultiPolygon multiPolygon) {
		return (MultiPolygon) transform((Geometry) multiPolygon);
	}
}
