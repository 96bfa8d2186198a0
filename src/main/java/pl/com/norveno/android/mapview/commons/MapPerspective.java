/*
 * Maps real-world coordinates inside a map extent onto a pixel canvas, and recomputes the scale
 * factors whenever the extent changes.
 */
package pl.com.norveno.android.mapview.commons;

import android.graphics.PointF;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public class MapPerspective {

	public final int canvasWidth;
	public final int canvasHeight;
	protected MapExtent currentExtent;
	public double widthFactor;
	public double heightFactor;

	public MapPerspective(MapExtent extent, int canvasWidth, int canvasHeight) {
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		currentExtent = extent;
		// With a zero-size canvas or a null extent the factors stay 0, so every point lands at x
		// 0, y canvasHeight until setMapExtent is called.
		if(canvasWidth > 0 && canvasHeight > 0 && extent != null ) {
			updateProjectionMatrix(extent);
		}
	}
	
	public MapExtent getMapExtent() {
		return currentExtent;
	}

	/** returns canvasPoint with coordinates expressed in pixels, where (0,0) is
	 * top, left corner of canvas  */
	public PointF toCanvasPosition(Coordinate realPoint) {
		PointF canvasPoint = new PointF();
		updateCanvasPosition(realPoint,canvasPoint);
		return canvasPoint;
	}

	public void updateCanvasPosition(Coordinate realPoint,PointF canvasPoint) {
		// Y is flipped because canvas rows grow downward: with canvasHeight 100, heightFactor 1
		// and minY 0, a point at y 30 maps to row 70.
		canvasPoint.set(
			Math.round(widthFactor * (realPoint.x - currentExtent.getMinX())),
			Math.round(canvasHeight - heightFactor * (realPoint.y - currentExtent.getMinY())));
	}

	public void setMapExtent(MapExtent extent) {
		currentExtent = extent;
		updateProjectionMatrix(extent);
	}

	protected void updateProjectionMatrix(MapExtent newExtent) {
		widthFactor = canvasWidth / newExtent.getWidth();
		heightFactor = canvasHeight / newExtent.getHeight();
	}

}
