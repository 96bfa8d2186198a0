package pl.com.norveno.android.mapview.maptools;

/**
 * Animated zoom by the given number of scale levels, started by a touch gesture.
 */
public class ZoomTouchScreenTool extends ZoomScreenTool {

	public ZoomTouchScreenTool(int scaleIndexOffset) {
		super(MapToolType.ZOOM_TOUCH, scaleIndexOffset);
	}
}
