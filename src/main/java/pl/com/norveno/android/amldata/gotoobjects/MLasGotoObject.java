/*
 * Immutable navigation target holding an id, description, creation time, JTS geometry, visibility,
 * number and type. getDestinationPoint picks the coordinate to head for from a given position,
 * using the type to decide between the object's own point and the nearest point on its geometry.
 */
package pl.com.norveno.android.amldata.gotoobjects;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.util.Date;

public class MLasGotoObject {
	public final Integer gotoObjectId;
	public final String description;
	public final Date createTimestamp;
	public final Geometry geometry;
	public final boolean visible;
	public final Integer objectNumber;
	public final MLasGotoObjectType type;

	public MLasGotoObject(Integer gotoObjectId, String description, Date createTimestamp, Geometry geometry, boolean visible, Integer objectNumber,
			MLasGotoObjectType type) {
		this.gotoObjectId = gotoObjectId;
		this.description = description;
		this.createTimestamp = createTimestamp;
		this.geometry = geometry;
		this.visible = visible;
		this.objectNumber = objectNumber;
		this.type = type;
	}

	/**
	 * POINT objects return their own coordinate whatever the location. Otherwise JTS nearestPoints
	 * returns a pair, and index 1 is the point on this geometry: from (0,0) to a line between
	 * (1,-1) and (1,1) it gives (1,0).
	 */
	public Coordinate getDestinationPoint(Point localisation) {
		Coordinate coordinate = null;
		if (MLasGotoObjectType.POINT.equals(this.type)) {
			coordinate = this.geometry.getCoordinate();
		} else {
			DistanceOp dstOp = new DistanceOp(localisation, this.geometry);
			coordinate = dstOp.nearestPoints()[1];
		}
		return coordinate;
	}
}
