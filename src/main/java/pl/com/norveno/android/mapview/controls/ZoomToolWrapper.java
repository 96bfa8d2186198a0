/*
 * Turns a zoom request at a screen point into map navigation tools, after checking the scale
 * limits. A point of (0,0) zooms without scrolling. Any other point queues a scroll by its offset
 * from the screen centre, then a zoom by the given number of scale steps, or only the scroll when
 * the offset is zero.
 */
package pl.com.norveno.android.mapview.controls;

import android.graphics.PointF;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.NavigationMapTool;
import pl.com.norveno.android.mapview.maptools.ScrollScreenTool;
import pl.com.norveno.android.mapview.maptools.ZoomTouchScreenTool;

public class ZoomToolWrapper {

	private final MapViewBase mapView;
	private final MapComponent mapComponent;

	public ZoomToolWrapper(MapViewBase mapView, MapComponent mapComponent) {
		this.mapView = mapView;
		this.mapComponent = mapComponent;
	}
	
	public boolean zoomToOneKilometerExtent(float x, float y) {
		// Returns false and does nothing until the map component is initialized.
		if(!mapComponent.isInitialized()) return false;
		
		int scaleIndexOffset = mapComponent.getMapViewSettings()
				.getScaleIndexOffsetForOneKilometerExtent();
		return zoomToAnimation(x, y, scaleIndexOffset);
	}

	public boolean zoomToAnimation(float x, float y, int scaleIndexOffset) {
		int scaleIndex = mapComponent.getScaleIndex();
		
		// Zooming in at the top scale index or out at index 0 is refused with false; an offset of
		// zero skips both checks.
		if(0 < scaleIndexOffset) {
			if (scaleIndex >= mapComponent.getMaxScaleIndex()) 
				return false;
		} else if(0 > scaleIndexOffset){
			if(scaleIndex == 0)
				return false;
		} 
		
		PointF screenCenter = mapComponent.getMapViewSettings()
				.getScreenCenter();

		// A point of (0,0) means no scroll is queued; with a zero offset as well, there is nothing
		// to do and the method returns false.
		if ((x == 0) && (y == 0)) {
			if (scaleIndexOffset == 0)
				return false;
			ZoomTouchScreenTool zoomInTool = new ZoomTouchScreenTool(
					scaleIndexOffset);
			mapView.executeNavigationTool(zoomInTool);
		} else {
			if (scaleIndexOffset == 0) {
				// The scroll is the point's offset from the centre; e.g. centre (240,400) and
				// point (300,350) give a scroll of (60,-50).
				ScrollScreenTool scrollTool = new ScrollScreenTool(x - screenCenter.x, y - screenCenter.y);
				mapView.executeNavigationTools(new NavigationMapTool[] {
						scrollTool });
			} else {
				ScrollScreenTool scrollTool = new ScrollScreenTool(x - screenCenter.x, y - screenCenter.y);
				ZoomTouchScreenTool zoomInTool = new ZoomTouchScreenTool(
						scaleIndexOffset);
				// The scroll comes first in the array and the zoom follows it.
				mapView.executeNavigationTools(new NavigationMapTool[] {
						scrollTool, zoomInTool });
			}
		}
		return true;
	}

}
