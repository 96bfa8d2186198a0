/*
 * Base class for map tools that zoom the screen by a fixed number of scale-index steps and show it
 * as a short animation. executeTool checks the scale-index bounds, builds a ScaleAnimation centred
 * on the canvas and starts a ZoomAnimationTask thread. The thread writes each frame's matrix into
 * zoomMatrix, which drawOnMapView draws with, and at the end it commits the new scale index and
 * calls finish. zoomTaskLock guards zoomTask and the cancelled checks made before redraws, so
 * recycleTool can stop the thread without a redraw slipping through after cancellation.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import pl.com.norveno.android.mapview.GraphicsUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Base class for tools that zoom in|out MapView screen.
 * 
 * 
 */
public abstract class ZoomScreenTool extends NavigationMapToolBase {

	public static final String CENTER_POINT_PARAM = "centerPoint";
	public static final String SCALE_OFFSET_PARAM = "offsetScale";

	private static final boolean DEBUG = false;

	// This is a time for ScaleAnimation.
	private static final long durationMillisDefault = 240;
	/**
	 * Both the sleep between frames and the amount the animation clock moves per frame, in
	 * milliseconds. With the 240 ms duration this gives roughly eight frames.
	 */
	private static final int zoomStepTime = 30;

	/**
	 * Number of scale-index steps to apply; its sign sets the direction and zero makes the tool
	 * finish at once.
	 */
	private final int scaleIndexOffset;
	private ZoomAnimationTask zoomTask = null;
	private Object zoomTaskLock = new Object();
	private Matrix zoomMatrix;
	/**
	 * Scale index captured when the tool runs; the thread adds scaleIndexOffset to it at the end,
	 * so later changes to the map's index during the animation are not read back.
	 */
	private int scaleIndex;

	protected ZoomScreenTool(MapToolType mapTool, int scaleIndexOffset) {
		super(mapTool);
		this.scaleIndexOffset = scaleIndexOffset;
		zoomMatrix = GraphicsUtility.getNeutralMatrix();
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint zoomPaint) {
		if (!isRecycled()) {
			getMapComponent().drawTransformedOnCanvas(canvas, zoomMatrix,
					zoomPaint);
		}
	}

	@Override
	protected void executeTool() {
		MapComponent mapComponent = getMapComponent();
		// Example bounds: at index 0 a negative offset finishes at once, and at the reference
		// system's max index a positive offset does too.
		scaleIndex = mapComponent.getScaleIndex();
		if (scaleIndexOffset == 0 // No scale offset passed. Nothing to do.
				|| (scaleIndexOffset < 0 && scaleIndex == 0) // MapScale cannot
																// be less than
																// 0.
				|| (scaleIndexOffset > 0 && scaleIndex == mapComponent
						.getMapViewSettings().getMapReferenceSystem()
						.getMaxScaleIndex())) { // MapScale cannot be greater
												// than the max scale index.
			finish();
		} else {
			// Queued map tasks are cancelled before the animation so they do not redraw the map
			// under the zoom.
			mapComponent.cancelTasksFromQueue();
			MapViewSettings settings = mapComponent.getMapViewSettings();
			int viewWidth = settings.canvasWidth;
			int viewHeight = settings.canvasHeight;

			if (!isRecycled()) {
				// Ratio of current to target resolution. For example, if resolution is 2.0 at the
				// current index and 1.0 at the target, the canvas is scaled by 2.
				float scaleXY = (float) settings.getMapReferenceSystem()
						.getScaleResolution(scaleIndex)
						/ (float) settings.getMapReferenceSystem()
								.getScaleResolution(scaleIndex + scaleIndexOffset);
				ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, scaleXY, 1.0f,
						scaleXY, ScaleAnimation.ABSOLUTE, viewWidth / 2,
						ScaleAnimation.ABSOLUTE, viewHeight / 2);
				// The animation is driven by hand through getTransformation rather than attached
				// to a View, so it must be initialized with the canvas size here.
				scaleAnimation.initialize(viewWidth / 2, viewHeight / 2, viewWidth, viewHeight);
				scaleAnimation.setDuration(durationMillisDefault);
				synchronized (zoomTaskLock) {
					zoomTask = new ZoomAnimationTask(scaleAnimation);
					zoomTask.start();
				}
			}
		}
	}

	@Override
	protected void recycleTool() {
		super.recycleTool();
		synchronized (zoomTaskLock) {
			if (zoomTask != null) {
				zoomTask.cancel();
				// Interrupting wakes the thread from its sleep; the thread then returns and its
				// finally block still calls finish.
				if (zoomTask.isAlive() && !zoomTask.isInterrupted()) {
					zoomTask.interrupt();
				}
				zoomTask = null;
			}
		}
	}

	@Override
	public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
		// Background map drawing stays off while the zoom animation is drawn.
		return DrawMapInBackgroundMode.DO_NOT_DRAW;
	}

	private class ZoomAnimationTask extends Thread {
		private ScaleAnimation scaleAnimation;
		private boolean cancelled = false;

		public ZoomAnimationTask(ScaleAnimation scaleAnimation) {
			this.scaleAnimation = scaleAnimation;
		}

		public void cancel() {
			if (!cancelled) {
				cancelled = true;
				if (!scaleAnimation.hasEnded()) {
					scaleAnimation.cancel();
				}
			}
		}

		public void run() {
			MapComponent mapComponent = ZoomScreenTool.this.getMapComponent();
			try {
				// Animation time, advanced by one zoom step per frame.
				int time = 1;
				scaleAnimation.start();
				Transformation trans = new Transformation();
				// The loop ends on cancel, on recycle, or once the animation reports it has ended.
				while (!cancelled && !scaleAnimation.hasEnded()) {
					if (isRecycled()) {
						return;
					}
					time += zoomStepTime;
					try {
						Thread.sleep(zoomStepTime);
					} catch (InterruptedException e) {
						Log.e(ZoomScreenTool.this.tag,
								"InterruptedException: " + e.toString());
						return;
					}
					if (!cancelled) {
						scaleAnimation.getTransformation(time, trans);
						zoomMatrix = trans.getMatrix();
						// The frame that ends the animation is not redrawn here; that matrix is
						// used for the final drawTransformed after the scale change.
						if (scaleAnimation.hasEnded()) {
							break;
						}
						synchronized (zoomTaskLock) {
							if (!cancelled) {
								invalidateMapView();
							}
						}
					}
				}
				if (!cancelled) {
					mapComponent.cancelTasksFromQueue();
					int newScaleIndex = scaleIndex + scaleIndexOffset;
					mapComponent.setScaleIndex(newScaleIndex);
					// The cancel flag is checked again under the lock after the scale change, so a
					// recycle that happens meanwhile stops the final redraw.
					synchronized (zoomTaskLock) {
						if (cancelled) {
							return;
						}
					}
					mapComponent.drawTransformed(zoomMatrix);
					invalidateMapView();
				}
			} finally {
				finish();
			}
		}
	}
}
