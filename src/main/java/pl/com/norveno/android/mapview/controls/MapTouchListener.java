/*
 * Handles raw touch events for the map view in a fixed order. Every added listener sees each event
 * first, then map view components may consume it, then the gesture detector and the map tool
 * executor get it. Last, the action itself drives built-in tools. A second finger down starts a
 * pinch zoom from the initial finger spread. A single-finger move past a small threshold pans from
 * the last touch place. A two-finger release with little change in spread zooms out one step.
 * Finger-down points and the last touch place are kept in the TouchDelegator.
 */
package pl.com.norveno.android.mapview.controls;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.MapToolExecutor;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.mapview.maptools.PanScreenTool;
import pl.com.norveno.android.mapview.maptools.PinchingZoomTool;
import pl.com.norveno.android.mapview.maptools.ZoomTouchScreenTool;

public class MapTouchListener implements View.OnTouchListener {
	
	private static final String TAG = MapTouchListener.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	private final MapViewBase mapView;
	private final MapComponent mapComponent;
	private final TouchDelegator touchDelegator;
	
	/**
	 * Added listeners get every event first; their return values are ignored, so they cannot
	 * consume it.
	 */
	private final ArrayList<View.OnTouchListener> listeners = new ArrayList<View.OnTouchListener>();
	
	private boolean gestureDetectionEnabled = true;
	private final GestureDetector gestureDetector;
	/**
	 * Minimum move in pixels from the last touch place before a pan step is made, which filters
	 * out small jitter.
	 */
	public static final double MIN_DISTANCE_TO_PAN_TOOL = 6d;
	
	public MapTouchListener(MapViewBase mapView, MapComponent mapComponent, TouchDelegator touchDelegator, GestureDetector gestureDetector) {
		this.mapView = mapView;
		this.mapComponent = mapComponent;
		this.touchDelegator = touchDelegator;
		this.gestureDetector = gestureDetector;
	}
	
	public void addListener(View.OnTouchListener listener) {
		listeners.add(listener);
	}

	public boolean removeListener(View.OnTouchListener listener) {
		return listeners.remove(listener);
	}
	
	/**
	 * When disabled, events still reach the tool executor and the built-in handling, but double
	 * taps, flings and long presses are no longer recognized.
	 */
	public void gestureDetectorSwitch(boolean enabled) {
		this.gestureDetectionEnabled = enabled;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Both flags are read before any handler runs, so a handler that changes tool state only
		// affects the next event.
		boolean isPanToolEnabled = isPanToolEnabled();
		boolean isZoomToolEnabled = isZoomToolEnabled();
		
		for(View.OnTouchListener listener : listeners) {
			listener.onTouch(v, event);
		}
		
		// A component that handles the touch consumes it fully; the gesture detector, the tools
		// and the switch below never see it.
		if(mapComponent.getMapViewComponents().touchHandle(v, event)) {
			return true;
		}
		
		if(gestureDetectionEnabled) {
			gestureDetector.onTouchEvent(event);
		}
		
		MapToolExecutor mapToolExecutor = mapView.getMapToolExecutor();
		// The result is used only to decide whether the built-in pan is skipped; the event reaches
		// the switch either way.
		boolean wasToolTouchHandled = mapToolExecutor.onTouch(v, event);
		
		int action = event.getAction();


		// These are the coordinates of the first pointer in the event.
		Point currentTouch = new Point( (int) event.getX(), (int) event.getY() );
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// On the second finger, both down points are stored, and the pinch tool starts from
			// their distance and the current scale index.
			if (event.getPointerCount() == 2 && isZoomToolEnabled) {
				touchDelegator.setFinger1Down(currentTouch.x, currentTouch.y);
				touchDelegator.setFinger2Down((int)event.getX(1), (int)event.getY(1));
				PinchingZoomTool tool = new PinchingZoomTool(GeometryUtility.distance(
							touchDelegator.getFinger1Down(), touchDelegator.getFinger2Down()
						), mapComponent.getScaleIndex());
				mapToolExecutor.executeNavigationTool(tool);
				return true;
			} else {
				if (event.getPointerCount() == 1) {
					touchDelegator.setFinger1Down(currentTouch.x, currentTouch.y);
					return true;
				}
			}

			break;
		case MotionEvent.ACTION_DOWN:
			touchDelegator.setFinger1Down(currentTouch.x, currentTouch.y);
			// The last touch place, which enables panning, is set only when a single touch begins
			// outside both zoom buttons.
			if (!(mapView.getPositionOfZoomInButton().contains(currentTouch.x, currentTouch.y))
					&& !(mapView.getPositionOfZoomOutButton().contains(currentTouch.x, currentTouch.y))
					&& (event.getPointerCount() == 1))
				touchDelegator.setLastPlaceOfTouch(currentTouch);
			return true;

		case MotionEvent.ACTION_UP:
			// Lifting the last finger ends panning until the next down.
			touchDelegator.setLastPlaceOfTouch(null);
			return true;

		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one of several fingers also ends panning, so the finger that stays down does
			// not start a pan from an old place.
			touchDelegator.setLastPlaceOfTouch(null);
			if (event.getPointerCount() == 2) {
				double firstDist = GeometryUtility.distance(
							touchDelegator.getFinger1Down(), touchDelegator.getFinger2Down()
						);
				double currentDist = GeometryUtility.distance(
						currentTouch.x, currentTouch.y,
						event.getX(1), event.getY(1));
				// A change in spread of at most 30 px since the second finger went down counts as
				// a two-finger tap and zooms out; e.g. 200 px at start and 185 px at release
				// differ by 15, so the map zooms out.
				if(Math.abs(firstDist - currentDist) <= 30) {
					if(isZoomToolEnabled) {
						zoomOutByTouch();
					}
				}
				
			}
			return true;

		case MotionEvent.ACTION_MOVE:
			if (!(mapView.getPositionOfZoomInButton().contains(currentTouch.x, currentTouch.y))
					&& !(mapView.getPositionOfZoomOutButton().contains(currentTouch.x, currentTouch.y))) {
				// Panning needs one pointer, the pan tool enabled, a recorded last place and a
				// move of at least the minimum distance; e.g. a move from (100,100) to (103,104)
				// is 5 px, so nothing pans and the place is kept.
				if ((event.getPointerCount() == 1)
						&& isPanToolEnabled
						&& touchDelegator.getLastPlaceOfTouch() != null
						&& GeometryUtility.distance(touchDelegator.getLastPlaceOfTouch(), currentTouch) >= MIN_DISTANCE_TO_PAN_TOOL ) {

					// If the tool executor already handled the touch, no pan tool runs, but the
					// last place still advances so the next pan starts from here.
					if(!wasToolTouchHandled) {
						PanScreenTool panScreenTool = new PanScreenTool(touchDelegator.getLastPlaceOfTouch(), currentTouch, 1);
						mapToolExecutor.executeNavigationTool(panScreenTool);
					}
					touchDelegator.setLastPlaceOfTouch(currentTouch);
					return true;
				}
			}
			break;

		}
		return false;
	}
	
	private void zoomOutByTouch() {
		// Zooming out stops at scale index 0.
		if (mapComponent.getScaleIndex() > 0) {
			ZoomTouchScreenTool zoomTool = new ZoomTouchScreenTool(-1);
			mapView.executeNavigationTool(zoomTool);
		}

	}

	private boolean isPanToolEnabled() {
		MapToolExecutor mapToolExecutor = mapView.getMapToolExecutor();
		return mapToolExecutor.isToolTypeEnabled(MapToolType.PAN);
	}

	private boolean isZoomToolEnabled() {
		MapToolExecutor mapToolExecutor = mapView.getMapToolExecutor();
		return mapToolExecutor.isToolTypeEnabled(MapToolType.ZOOM_TOUCH);
	}

}
