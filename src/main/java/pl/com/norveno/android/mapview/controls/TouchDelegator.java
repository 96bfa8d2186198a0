/*
 * Holds touch points shared by the touch and gesture listeners: the down points of the first two
 * fingers, and the last place used for panning, where null means no pan is in progress.
 */
package pl.com.norveno.android.mapview.controls;

import android.graphics.Point;

/**
 * Klasa umożliwiająca wymianę punktów dotyku między klasami.
 *
 */
public class TouchDelegator {
	
	private Point finger1Down = new Point();
	
	private Point finger2Down = new Point();
	
	private Point lastPlaceOfTouch;

	public void setLastPlaceOfTouch(Point lastPlaceOfTouch) {
		if(lastPlaceOfTouch == null) {
			this.lastPlaceOfTouch = null;
		} else {
			// A copy is stored, so later changes to the caller's Point do not move it.
			this.lastPlaceOfTouch = new Point(lastPlaceOfTouch);
		}
		
	}

	public Point getLastPlaceOfTouch() {
		return this.lastPlaceOfTouch;
	}

	public void setFinger1Down(int dx, int dy) {
		this.finger1Down.set(dx, dy);
	}

	/**
	 * Returns the live instance; setFinger1Down updates it in place, so any reference held
	 * elsewhere sees the new values.
	 */
	public Point getFinger1Down() {
		return finger1Down;
	}

	public void setFinger2Down(int dx, int dy) {
		this.finger2Down.set(dx, dy);
	}
	
	public Point getFinger2Down() {
		return finger2Down;
	}
	
}
