package pl.com.norveno.android.mapview.maptools;

/**
 * Moves the map centre by a screen offset in pixels (x to the right, y down) and finishes.
 */
public class ScrollScreenTool extends NavigationMapToolBase {

	private final float xScreenOffset;
	private final float yScreenOffset;

	public ScrollScreenTool(float xScreenOffset, float yScreenOffset) {
		super(MapToolType.SCROLL_TOUCH);
		this.xScreenOffset = xScreenOffset;
		this.yScreenOffset = yScreenOffset;
	}

	@Override
	protected void executeTool() {
		try {
			if (getMapComponent().moveMapOnScreen(Math.round(xScreenOffset), Math.round(yScreenOffset))) {
				refreshMapView();
			}
		} finally {
			finish();
		}
	}

	@Override
	public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
		return DrawMapInBackgroundMode.FULL_DRAW;
	}
}
