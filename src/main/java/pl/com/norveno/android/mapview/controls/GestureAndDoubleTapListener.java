/*
 * Turns gestures recognized by a GestureDetector into map actions. A double tap away from the zoom
 * buttons animates a one-step zoom in at the tapped point. A fast fling starts a fling scroll. A
 * long press that stays near where the first finger went down raises the map view's long-press
 * event. The listener reads the first-finger down point from the TouchDelegator and clears its
 * last touch place. The remaining callbacks return false, so the detector leaves those events
 * unconsumed.
 */
package pl.com.norveno.android.mapview.controls;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;

import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.FlingScrollTool;
import pl.com.norveno.android.mapview.maptools.MapToolExecutor;
import pl.com.norveno.android.mapview.maptools.MapToolType;

public class GestureAndDoubleTapListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	private static final String TAG = GestureAndDoubleTapListener.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * Allowed drift, in density-independent pixels, between the first finger-down point and the
	 * long-press point.
	 */
	private static final float MAX_DISTANCE_TO_LONG_PRESS_DIP  = 16;
	
	private final MapComponent mapComponent;
	private final MapViewBase mapView;
	private final TouchDelegator touchDelegator;
	/**
	 * The same radius in physical pixels, fixed at construction from the display density; e.g. 16
	 * dip at density 2.0 gives 32 px.
	 */
	protected final float maxDistanceToLongPressPix;
	
	public GestureAndDoubleTapListener(Context context, MapViewBase mapView, MapComponent mapComponent, TouchDelegator touchDelegator) {
		this.mapComponent = mapComponent;
		this.mapView = mapView;
		this.touchDelegator = touchDelegator;

		// scale dpi to pixel
		DisplayMetrics metrics = context.getResources().getDisplayMetrics(); 
		this.maxDistanceToLongPressPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAX_DISTANCE_TO_LONG_PRESS_DIP, metrics);
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		// Zooming in is only tried below the top scale index; at the maximum the tap falls through
		// and returns false.
		if (mapComponent.getScaleIndex() < mapComponent.getMaxScaleIndex()) {
			boolean isZoomToolEnabled = isZoomToolEnabled();
			// A double tap on the zoom in or zoom out button is left to that button, so it does
			// not also zoom here.
			if ( isZoomToolEnabled && !(mapView.getPositionOfZoomInButton().contains((int) event.getX(), (int) event.getY()))
					&& !(mapView.getPositionOfZoomOutButton().contains((int) event.getX(), (int) event.getY()))
					){
				// Offset 1 zooms in by one scale step at the tapped point.
				mapView.zoomToAnimation((int) event.getX(), (int) event.getY(), 1);
				return true;
			}
			
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling is ignored when both axes are under 250 px/s; e.g. velocities (100, -300) pass
		// because of the y axis.
		if(Math.abs(velocityX) >= 250 || Math.abs(velocityY) >= 250) {
			
			boolean isFlingEnabled = true;
			// Clearing the last touch place stops the move handling in MapTouchListener from
			// panning further, since that handling needs a non-null place.
			touchDelegator.setLastPlaceOfTouch(null);

			if (isFlingEnabled) {
				// Velocity is negated and divided by 1.1; e.g. velocityX 1100 gives an x offset of
				// -1000.
				FlingScrollTool tool = new FlingScrollTool(new Point(
						(int) (-velocityX / 1.1f), (int) (-velocityY / 1.1f)));
				mapView.executeNavigationTool(tool);
				return true;
			}
		}
		return false;

	}

	@Override
	public void onLongPress(MotionEvent event) {
		// Only single-pointer events whose action is down qualify.
		if(event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
			Point currentTouch = new Point( (int) event.getX(), (int) event.getY() );
			double firstDist = GeometryUtility.distance(touchDelegator.getFinger1Down(), currentTouch);
			// The event is raised only if the finger is still within the pixel radius of the
			// stored first-finger down point.
			if(firstDist <= maxDistanceToLongPressPix) {
				mapView.raiseOnLongPressPointEvent(event);
			}
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	private boolean isZoomToolEnabled() {
    	MapToolExecutor mapToolExecutor = mapView.getMapToolExecutor();
		return mapToolExecutor.isToolTypeEnabled(MapToolType.ZOOM_TOUCH);
	}

}
