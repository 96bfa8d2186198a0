package pl.com.norveno.android.mapview.maptools;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the map with the finger: first by the vector from the start point to the current point,
 * then by each further move it receives, until the finger is lifted. Screen moves are divided by
 * the divider (the magnification when panning inside the magnifier).
 */
public class PanScreenTool extends NavigationMapToolBase implements View.OnTouchListener {

	private final Point startPoint;
	private final Point lastPoint;
	private final int divider;

	public PanScreenTool(Point startPoint, Point currentPoint, int divider) {
		super(MapToolType.PAN);
		this.startPoint = new Point(startPoint);
		this.lastPoint = new Point(currentPoint);
		this.divider = divider < 1 ? 1 : divider;
	}

	@Override
	protected void executeTool() {
		moveBy(startPoint.x - lastPoint.x, startPoint.y - lastPoint.y);
	}

	private void moveBy(int dx, int dy) {
		if (!isRecycled() && getMapComponent() != null && (dx != 0 || dy != 0)) {
			if (getMapComponent().moveMapOnScreen(dx / divider, dy / divider)) {
				invalidateMapView();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (isRecycled() || getStatus() != MapToolStatus.EXECUTING) {
			return false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() != 1) {
				finish();
				return false;
			}
			int x = (int) event.getX();
			int y = (int) event.getY();
			int dx = lastPoint.x - x;
			int dy = lastPoint.y - y;
			moveBy(dx, dy);
			lastPoint.offset(-(dx / divider) * divider, -(dy / divider) * divider);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_POINTER_DOWN:
			finish();
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean isNavigationToolAllowed(MapToolType navigationToolType) {
		return true;
	}
}
