package pl.com.norveno.android.mapview.maptools;

import android.graphics.Point;

/**
 * Keeps the map moving after a fling: the centre moves with the given screen velocity (px/s),
 * which slows down step by step until it is negligible or a new tool takes over.
 */
public class FlingScrollTool extends NavigationMapToolBase {

	private static final int STEP_MILLIS = 25;
	private static final float FRICTION_PER_STEP = 0.88f;
	private static final float MIN_VELOCITY = 60f;

	private final Point velocity;
	private volatile Thread flingTask = null;

	public FlingScrollTool(Point velocity) {
		super(MapToolType.SCROLL_TOUCH);
		this.velocity = new Point(velocity);
	}

	@Override
	protected void executeTool() {
		flingTask = new Thread(new Runnable() {
			@Override
			public void run() {
				float vx = velocity.x;
				float vy = velocity.y;
				float restX = 0, restY = 0;
				try {
					while (!isRecycled() && Math.hypot(vx, vy) >= MIN_VELOCITY) {
						Thread.sleep(STEP_MILLIS);
						if (isRecycled() || getMapComponent() == null) {
							return;
						}
						restX += vx * STEP_MILLIS / 1000f;
						restY += vy * STEP_MILLIS / 1000f;
						int dx = (int) restX;
						int dy = (int) restY;
						restX -= dx;
						restY -= dy;
						if ((dx != 0 || dy != 0) && getMapComponent().moveMapOnScreen(dx, dy)) {
							invalidateMapView();
						}
						vx *= FRICTION_PER_STEP;
						vy *= FRICTION_PER_STEP;
					}
				} catch (InterruptedException e) {
					// a new tool replaced this one
				} finally {
					finish();
				}
			}
		}, "FlingScrollTool");
		flingTask.start();
	}

	@Override
	protected void recycleTool() {
		Thread task = flingTask;
		flingTask = null;
		if (task != null && task != Thread.currentThread() && task.isAlive()) {
			task.interrupt();
		}
	}
}
