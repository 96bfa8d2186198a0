package pl.com.norveno.android.mapview.maptools;

/**
 * Animated zoom by the given number of scale levels, started by a zoom button or key.
 */
public class ZoomButtonScreenTool extends ZoomScreenTool {

	public ZoomButtonScreenTool(int scaleIndexOffset) {
		super(MapToolType.ZOOM_BUTTON, scaleIndexOffset);
	}
}
