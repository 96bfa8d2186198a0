package pl.com.norveno.android.mapview.views;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Sizes computed by the magnifier for drawing: the canvas size, the part of the map canvas that is
 * magnified, the magnifier on screen and where the map is drawn inside it.
 */
public class MagnifierDrawingData {

	public final Point canvasSize = new Point();
	/** Part of the map canvas shown in the magnifier. */
	public final Rect mapCanvasRect = new Rect();
	/** The magnifier's frame on screen. */
	public final Rect magnifierRect = new Rect();
	/** Where the magnified map is drawn on screen. */
	public final Rect magnifierMapRect = new Rect();

	public void setCanvasSize(int width, int height) {
		canvasSize.set(width, height);
	}

	public void setMapViewRect(int left, int top, int right, int bottom) {
		mapCanvasRect.set(left, top, right, bottom);
	}

	public void setMagnifierRect(int left, int top, int right, int bottom) {
		magnifierRect.set(left, top, right, bottom);
	}

	public void setMagnifierMapRect(int left, int top, int right, int bottom) {
		magnifierMapRect.set(left, top, right, bottom);
	}
}
