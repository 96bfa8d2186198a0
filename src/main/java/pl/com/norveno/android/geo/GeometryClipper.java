package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.TopologyException;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts geometries to a rectangle, so that drawing does not walk far outside the view.
 */
public class GeometryClipper {

	private final Envelope bounds;

	public GeometryClipper(Envelope bounds) {
		this.bounds = bounds;
	}

	/**
	 * Returns the part of the geometry inside the rectangle, of the same kind (parts of lower
	 * dimension that the cut leaves are dropped); the geometry itself when it lies wholly inside,
	 * null when nothing of it is inside. With ensureValid an invalid polygon is mended (buffer 0)
	 * before the cut. A cut that JTS cannot compute leaves the geometry whole.
	 */
	public Geometry clip(Geometry geometry, boolean ensureValid) {
		if (geometry == null || geometry.isEmpty()) {
			return null;
		}
		Envelope geomEnvelope = geometry.getEnvelopeInternal();
		if (bounds.covers(geomEnvelope)) {
			return geometry;
		}
		if (!bounds.intersects(geomEnvelope)) {
			return null;
		}
		Geometry source = geometry;
		if (ensureValid && geometry.getDimension() == 2 && !geometry.isValid()) {
			source = geometry.buffer(0);
		}
		Geometry clipped;
		try {
			clipped = source.intersection(source.getFactory().toGeometry(bounds));
		} catch (TopologyException e) {
			return geometry;
		}
		clipped = sameDimension(clipped, geometry.getDimension(), geometry.getFactory());
		if (clipped != null) {
			clipped.setSRID(geometry.getSRID());
		}
		return clipped;
	}

	private static Geometry sameDimension(Geometry geometry, int dimension, GeometryFactory factory) {
		List<Geometry> parts = new ArrayList<Geometry>();
		for (int i = 0; i < geometry.getNumGeometries(); i++) {
			Geometry part = geometry.getGeometryN(i);
			if (!part.isEmpty() && part.getDimension() == dimension) {
				parts.add(part);
			}
		}
		if (parts.isEmpty()) {
			return null;
		}
		if (parts.size() == 1) {
			return parts.get(0);
		}
		switch (dimension) {
		case 0:
			return factory.createMultiPoint(parts.toArray(new Point[0]));
		case 1:
			return factory.createMultiLineString(parts.toArray(new LineString[0]));
		default:
			return factory.createMultiPolygon(parts.toArray(new Polygon[0]));
		}
	}
}
