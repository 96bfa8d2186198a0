/*
 * Builds an axis-aligned rectangle from the map extent, grown on every side by a tenth of the
 * extent's getDiameter() value unless buffering is off, and keeps that rectangle's envelope, the
 * plain extent's envelope and the rectangle's centroid. All of this is computed once in the
 * constructor and stored in final fields. getCroppedGeometry clips non-point geometries through a
 * GeometryClipper bound to the grown envelope.
 */
package pl.com.norveno.android.amldata;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.geo.GeometryClipper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class GeometryCropContext {
  /**
   * Divisor for the margin: with getDiameter() of 1000 the margin is 1000 / 10 = 100, so a minX of
   * 0 becomes -100.
   */
  private final static int EXTENT_GEOM_MARGIN_FRACTION = 10;
  private final GeometryClipper geometryClipper;
  private final Envelope extentGeomEnvelope;
  private final Envelope envelopeNoBuffer;
  private final Coordinate extentCentroid;

  public GeometryCropContext(MapExtent extent) {
    this(extent, true);
  }
  
  public GeometryCropContext(MapExtent mapExtent, boolean useBuffer) {
    double extentDistThres = mapExtent.getDiameter();
    double extentBufferDist = useBuffer
        ? extentDistThres / EXTENT_GEOM_MARGIN_FRACTION
        : 0.0;
    // The first corner is repeated as the fifth because JTS only builds a LinearRing from a closed
    // sequence of at least four points.
    Coordinate[] crds = new Coordinate[] {
        new Coordinate(mapExtent.getMinX() - extentBufferDist, mapExtent.getMinY() - extentBufferDist),
        new Coordinate(mapExtent.getMaxX() + extentBufferDist, mapExtent.getMinY() - extentBufferDist),
        new Coordinate(mapExtent.getMaxX() + extentBufferDist, mapExtent.getMaxY() + extentBufferDist),
        new Coordinate(mapExtent.getMinX() - extentBufferDist, mapExtent.getMaxY() + extentBufferDist),
        new Coordinate(mapExtent.getMinX() - extentBufferDist, mapExtent.getMinY() - extentBufferDist)
      };
      
      
      GeometryFactory factory = new GeometryFactory();
      LinearRing ring = factory.createLinearRing(crds);
      Geometry extentGeom = new Polygon(ring, null, factory);
      this.extentGeomEnvelope = extentGeom.getEnvelopeInternal();
      // Without a margin both envelopes have the same bounds, so the buffered one is reused
      // instead of being built a second time.
      if (extentBufferDist > 0.0) {
        this.envelopeNoBuffer = createInternalEnvelope(mapExtent);
      } else {
        this.envelopeNoBuffer = extentGeomEnvelope;
      }
      // The margin is equal on all sides, so this centroid is also the centre of the unbuffered
      // extent.
      this.extentCentroid = extentGeom.getCentroid().getCoordinate();
      this.geometryClipper = new GeometryClipper(this.extentGeomEnvelope);
  }
  
  /**
   * Builds the same closed ring with no margin, only to read its envelope.
   */
  private Envelope createInternalEnvelope(MapExtent mapExtent) {
    Coordinate[] crds = new Coordinate[] {
        new Coordinate(mapExtent.getMinX(), mapExtent.getMinY()),
        new Coordinate(mapExtent.getMaxX(), mapExtent.getMinY()),
        new Coordinate(mapExtent.getMaxX(), mapExtent.getMaxY()),
        new Coordinate(mapExtent.getMinX(), mapExtent.getMaxY()),
        new Coordinate(mapExtent.getMinX(), mapExtent.getMinY())
      };
      
      
      GeometryFactory factory = new GeometryFactory();
      LinearRing ring = factory.createLinearRing(crds);
      Geometry extentGeom = new Polygon(ring, null, factory);
      return extentGeom.getEnvelopeInternal();
  }
  
  /**
   * Points are returned unchanged; every other geometry is replaced by the clipper's result
   * against the buffered envelope.
   */
  public Geometry getCroppedGeometry(Geometry geom) {
    if (!(geom instanceof Point)) {
      geom = geometryClipper.clip(geom, false);
    }
    return geom;
  }

  public Envelope getExtentGeomEnvelope() {
    return extentGeomEnvelope;
  }

  public Envelope getExtentGeomEnvelopeNoBuffer() {
    return envelopeNoBuffer;
  }

  public Coordinate getExtentCentroid() {
    return extentCentroid;
  }
}
