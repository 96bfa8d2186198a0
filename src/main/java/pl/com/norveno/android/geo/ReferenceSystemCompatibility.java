/*
 * Checks whether a point or geometry can be moved into another spatial reference system and still
 * give usable coordinates. Each check builds an SRSTransformation, casts the geometry by its type
 * name before transforming it, and then requires every resulting coordinate to be finite through
 * isMapPointCorrect. An IllegalStateException thrown while transforming is caught, so the method
 * returns false. Proj4 strings for SRIDs come from AMLDatabase, and the project's target SRS comes
 * from AppProperties.
 */
package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ReferenceSystemCompatibility {
	
	/**
	 * Transforms the center from refSRS into measSRS, where the target definition is the proj4
	 * string that AMLDatabase holds for measSRS. The result is true only if the transformed point
	 * has finite X and Y.
	 */
	public static boolean isCenterTransfer(Coordinate center, int refSRS, int measSRS) {
		boolean isCorrect = false;
		SRSTransformation transformation = new SRSTransformation(refSRS, AMLDatabase.getInstance().getProj4StringFor(measSRS), measSRS);
		try {
			Point trasnformedCenter = transformation.getTransformation().transform(JtsGeometryHelper.createPoint(center.x, center.y));
			if (isMapPointCorrect(trasnformedCenter)){
				isCorrect = true;
			}
		} catch (IllegalStateException e) {}
		return isCorrect;
	}
	
	/**
	 * Unlike checkIfGeometryFitsReferenceSystem, the target here is the project's EPSG code and
	 * proj4 definition from AppProperties. The transformed geometry's SRID is not updated.
	 */
	public static boolean checkIfGeometryFitsProjectsReferenceSystem(Geometry geom){
		boolean fit = false;
		// An SRID of 0 or -1 counts as unset, and such geometries, like a null one, always give
		// false.
		if (geom != null && geom.getSRID() != 0 && geom.getSRID() != -1){
			int geomSRID = geom.getSRID();
			int referenceSRID = AppProperties.getInstance().getProjectEpsg();
			String referenceProj = AppProperties.getInstance().getProjectProj4Def();
			SRSTransformation transformation; 
			// When SpatialReferenceSystem does not know the geometry's SRID, the source definition
			// is read from AMLDatabase; otherwise SRSTransformation resolves it from the SRID
			// itself.
			if (SpatialReferenceSystem.findBySRID(geomSRID) == null){
				transformation = new SRSTransformation(AMLDatabase.getInstance().getProj4StringFor(geomSRID), geomSRID, referenceProj, referenceSRID);
			} else {
				transformation = new SRSTransformation(geomSRID, referenceProj, referenceSRID);
			}
			try {
				Geometry transformedGeom = null;
				String geomType = geom.getGeometryType();
				// Type names are compared without regard to case. Only polygon, multipolygon,
				// linestring, multilinestring and point get a transform; any other type returns
				// false without transforming.
				if (geomType.equalsIgnoreCase(GeometryType.POLYGON.toString())){
					transformedGeom =  transformation.getTransformation().transform((com.vividsolutions.jts.geom.Polygon)geom);
				} else if (geomType.equalsIgnoreCase(GeometryType.MULTIPOLYGON.toString())){
					transformedGeom =  transformation.getTransformation().transform((com.vividsolutions.jts.geom.MultiPolygon)geom);
				} else if (geomType.equalsIgnoreCase(GeometryType.LINESTRING.toString())){
					transformedGeom =  transformation.getTransformation().transform((com.vividsolutions.jts.geom.LineString)geom);
				} else if(geomType.equalsIgnoreCase(GeometryType.MULTILINESTRING.toString())){
					transformedGeom =  transformation.getTransformation().transform((com.vividsolutions.jts.geom.MultiLineString)geom);
				} else if(geomType.equalsIgnoreCase(GeometryType.POINT.toString())){
					transformedGeom =  transformation.getTransformation().transform((com.vividsolutions.jts.geom.Point)geom);
				} else {
					return fit;
				}
				if (transformedGeom != null){
					Coordinate[] newCoordinates = transformedGeom.getCoordinates();
					boolean substitute = true;
					// A single non-finite coordinate, for example a NaN from a point outside the
					// projection's domain, makes the whole geometry fail the check.
					for (Coordinate coordinate : newCoordinates) {
						if(!isMapPointCorrect(coordinate)){
							substitute = false;
							break;
						}
					}
					if (substitute){
						fit = true;
					}
				}
			} catch (IllegalStateException e) {}
		} else {
			return fit;
		}
		return fit;
	}
	
	/**
	 * Wraps the coordinate in a JTS point that carries srcSRID so the general geometry check can
	 * build the transformation from that SRID.
	 */
	public static boolean checkIfPointFitsReferenceSystem(Coordinate sourcePoint, int srcSRID, int outSRID){
		Point point = JtsGeometryHelper.createPoint(sourcePoint.x, sourcePoint.y);
		point.setSRID(srcSRID);
		return checkIfGeometryFitsReferenceSystem(point, outSRID);
	}
	
	public static boolean checkIfGeometryFitsReferenceSystem(Geometry geom, int referenceSRID){
		boolean fit = false;
		// Geometries with a null, 0 or -1 SRID give false before any transformation is built.
		if (geom != null && geom.getSRID() != 0 && geom.getSRID() != -1){
			int geomSRID = geom.getSRID();
			SRSTransformation transformation = new SRSTransformation(geomSRID, referenceSRID);
			try {
				Geometry transformedGeom = null;
				String geomType = geom.getGeometryType();
				if (geomType.equalsIgnoreCase(GeometryType.POLYGON.toString())){
					transformedGeom =  transformation.getTransformation().transform((com.vividsolutions.jts.geom.Polygon)geom);
				} else if (geomType.equalsIgnoreCase(GeometryType.MULTIPOLYGON.toString())){
					transformedGeom =  transformation.getTransformation().transform((com.vividsolutions.jts.geom.MultiPolygon)geom);
				} else if (geomType.equalsIgnoreCase(GeometryType.LINESTRING.toString())){
					transformedGeom =  transformation.getTransformation().transform((com.vividsolutions.jts.geom.LineString)geom);
				} else if(geomType.equalsIgnoreCase(GeometryType.MULTILINESTRING.toString())){
					transformedGeom =  transformation.getTransformation().transform((com.vividsolutions.jts.geom.MultiLineString)geom);
				} else if(geomType.equalsIgnoreCase(GeometryType.POINT.toString())){
					transformedGeom =  transformation.getTransformation().transform((com.vividsolutions.jts.geom.Point)geom);
				} else {
					return fit;
				}
				if (transformedGeom != null){
					// The SRID is set on the transformed copy, which is discarded once this check
					// finishes.
					transformedGeom.setSRID(referenceSRID);
					Coordinate[] newCoordinates = transformedGeom.getCoordinates();
					boolean substitute = true;
					for (Coordinate coordinate : newCoordinates) {
						if(!isMapPointCorrect(coordinate)){
							substitute = false;
							break;
						}
					}
					if (substitute){
						fit = true;
					}
				}
			} catch (IllegalStateException e) {}
		} else {
			return fit;
		}
		return fit;
	}
	
	/**
	 * The geometry is not transformed, so it must already be in referenceSRID. Its bounding
	 * envelope, not its exact shape, is tested against a polygon built from that SRS's full
	 * extent.
	 */
	public static boolean isGeometryInMapExtent(Geometry geom, int referenceSRID){
		SpatialReferenceSystem geomSRS = SpatialReferenceSystem.findBySRID(referenceSRID);
		Polygon fullExtentPolygon = JtsGeometryHelper.createPolygonFromExtent(geomSRS.getFullExtent());
		Geometry envelope = geom.getEnvelope();
		return fullExtentPolygon.contains(envelope);
	}
	
	public static boolean isMapPointCorrect(Point mapPoint){
		return isMapPointCorrect(new Coordinate(mapPoint.getX(), mapPoint.getY()));
	}
	
	/**
	 * Both coordinates must be finite; NaN or either infinity makes the point incorrect.
	 */
	public static boolean isMapPointCorrect(Coordinate mapPoint){
		return mapPoint != null && checkDoubleValue(mapPoint.x) && checkDoubleValue(mapPoint.y);
	}
	
	private static boolean checkDoubleValue(Double number){
		return number != null
				&& !Double.isInfinite(number) && !Double.isNaN(number);
	}
	
}
