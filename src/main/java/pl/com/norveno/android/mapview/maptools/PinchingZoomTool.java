/*
 * Zooms the map with a two-finger pinch: while fingers move, the ratio of their current distance
 * to the starting distance becomes a scaling factor, and the map bitmap is drawn through a matrix
 * scaled around the screen center. executeTool must run first to cache the reference system and
 * enable touch handling. When a finger lifts, the factor is snapped to a whole scale index within
 * the reference system's range, that index is set on the map component, the snapped transform is
 * drawn and the tool finishes. Scale-index limits come from the reference system, and out-of-range
 * zoom is pinned to the nearest valid level.
 */
package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.mapview.GeometryUtility;
import pl.com.norveno.android.mapview.MapComponent;

public class PinchingZoomTool extends NavigationMapToolBase implements View.OnTouchListener {

    private final static boolean DEBUG = false;

    /**
     * Finger distance in pixels when the pinch began; each later distance is divided by it to get
     * the scaling factor.
     */
    private final double initialDistance;
    private final int initialScaleIndex;

    private Matrix pinchMatrix;
    /**
     * 1.0 means no zoom; above 1 zooms in, below 1 zooms out.
     */
    private float scalingFactor;

    private MapReferenceSystem mapRefSystem = null;

    /**
     * Cleared on the first finger release so later events of the same gesture are ignored.
     */
    private boolean onTouchHandling = false;
    /**
     * Scale index applied to the map when the pinch ends.
     */
    private int scaleIndex;

    /**
     * @param initialScreenDistance Distance between first two pointers on touch screen in PX.
     * @param initialScaleIndex Current map scale index.
     */
    public PinchingZoomTool(double initialScreenDistance, int initialScaleIndex) {
        super(MapToolType.ZOOM_TOUCH);
        this.initialDistance = initialScreenDistance;
        this.initialScaleIndex = initialScaleIndex;
        this.pinchMatrix = new Matrix();
        this.scaleIndex = initialScaleIndex;
        this.scalingFactor = 1.0f;
    }

    /**
     * onTouch ignores events until onTouchHandling is set, and setScalingFactor reads
     * mapRefSystem, so this must run before the gesture is handled.
     */
    @Override
    protected void executeTool() {
        this.scalingFactor = 1.0f;
        this.mapRefSystem = getMapComponent().getMapViewSettings().getMapReferenceSystem();
        this.onTouchHandling = true;
        getMapComponent().cancelTasksFromQueue();
    }

    @Override
    public void drawOnMapView(Canvas mapViewCanvas, Paint filterPaint) {
        if (!isRecycled()) {
            getMapComponent().drawTransformedOnCanvas(mapViewCanvas,
                    pinchMatrix, filterPaint);
        }
    }

    private void recalculateMatrix() {
        PointF pivot = getMapComponent().getMapViewSettings().getScreenCenter();
        pinchMatrix.setScale(scalingFactor, scalingFactor, pivot.x, pivot.y);
    }

    /**
     * When the factor maps past the reference system's bounds, the index is clamped to 0 or the
     * maximum and the factor becomes the resolution ratio of the initial and clamped index, so the
     * preview never scales beyond an existing zoom level. An unchanged factor skips the redraw.
     */
    private void setScalingFactor(float factor) {
        if (scalingFactor != factor) {
            int newScaleIndex = evaluateScaleIndex(factor);
            if (newScaleIndex > mapRefSystem.getMaxScaleIndex()) {
                newScaleIndex = mapRefSystem.getMaxScaleIndex();
                factor = (float) (mapRefSystem.getScaleResolution(initialScaleIndex) 
                 		/ mapRefSystem.getScaleResolution(newScaleIndex));
            } else if (newScaleIndex < 0) {
                newScaleIndex = 0;
                factor = (float) (mapRefSystem.getScaleResolution(initialScaleIndex) 
                     	/ mapRefSystem.getScaleResolution(newScaleIndex));
            }

            scalingFactor = factor;
            recalculateMatrix();
            invalidateMapView();
        }
    }
    
    /**
     * Snaps a free factor to a whole scale index: the index is estimated, clamped, and the factor
     * replaced by the exact resolution ratio of the initial and new index, so the preview matches
     * the map drawn at that scale. A factor of exactly 1 keeps the initial index.
     */
    private void setScalingFactorWithScaleIndex(float factor) {
    	int newScaleIndex = evaluateScaleIndex(factor);
    	if (factor > 1.0f) {
            if (newScaleIndex > mapRefSystem.getMaxScaleIndex()) {
                newScaleIndex = mapRefSystem.getMaxScaleIndex();
            }
        	factor = (float) (mapRefSystem.getScaleResolution(initialScaleIndex) 
        			/ mapRefSystem.getScaleResolution(newScaleIndex));
        } else if (factor < 1.0f) {
            if (newScaleIndex < 0) {
                newScaleIndex = 0;
            }
            factor = (float) (mapRefSystem.getScaleResolution(initialScaleIndex) 
        			/ mapRefSystem.getScaleResolution(newScaleIndex));
        }
    	scaleIndex = newScaleIndex;
    	setScalingFactor(factor);
    }
    
    
    // when zooming out, assumes one zoom level change for each 0.25 factor change
    private int evaluateScaleIndex(float factor) {
    	// Zooming in adds round(factor/2): factor 2 gives +1, factor 3 gives +2. Zooming out
    	// subtracts 4 - ceil(factor/0.25): factor 0.6 gives -1, 0.5 gives -2, 0.1 gives -3.
    	// Results may fall outside the valid range; callers clamp them.
    	int newScaleIndex = initialScaleIndex;
        if (factor > 1.0f) {
            newScaleIndex = initialScaleIndex + Math.round(factor/2);
        } else if (factor < 1.0f) {
        	newScaleIndex =  (int) (initialScaleIndex - (4 - Math.ceil(factor/0.25f)));
        }
        return newScaleIndex;
    }
    

    /**
     * Throws unless the tool is executing and not recycled. Example: fingers 200 px apart at start
     * and 300 px now give factor 1.5.
     */
    private void setScreenDistance(double distance) {
        if (isRecycled()) {
            throw new IllegalStateException("Tool is in clearing state!");
        }
        if (this.getStatus() != MapToolStatus.EXECUTING) {
            throw new IllegalStateException("Tool is not in executing state!");
        }
        // At the lowest index, zooming out is pinned to factor 1 instead of shrinking the bitmap.
        float factor = (float) (distance / initialDistance);
        //don't zoom out below this.initialScaleIndex == 0
        if (
                (initialScaleIndex == 0 && factor < 1.0f)
                ||
                (initialScaleIndex == mapRefSystem.getMaxScaleIndex() && scalingFactor > 1.0f)
                ) {
            //limit to non-scaled bitmap & don't scale out
            setScalingFactor(1.0f);
            return;
        }
        this.setScalingFactor(factor);
    }

    @Override
    protected void recycleTool() {
        super.recycleTool();
        this.onTouchHandling = false;
        this.mapRefSystem = null;
    }

    @Override
    public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
        return DrawMapInBackgroundMode.DO_NOT_DRAW;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false before executeTool or after the pinch ended, so the event is not consumed.
        if (isRecycled() || !onTouchHandling) {
            return false;
        }
        final int action = event.getAction();
        // Masking drops the pointer index bits, so ACTION_POINTER_UP matches whichever finger
        // lifts.
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            //no 1st pointer down for now
            break;
        // Lifting any finger ends the whole pinch.
        case MotionEvent.ACTION_UP:
            stopPinchingZoom();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            //no 2nd or next pointer down for now
            break;
        case MotionEvent.ACTION_POINTER_UP:
            stopPinchingZoom();
            break;
        case MotionEvent.ACTION_MOVE:
            // Only the first two pointers are measured; single-finger moves do nothing.
            if (event.getPointerCount() >= 2) {
                doPinchingZoom(
                    event.getX(), event.getY(), event.getX(1), event.getY(1) );
            }
            break;
        }
        return true;
    }

    /**
     * Interpretation of onTouch event without distinguishing whether it was performed by
     * finger or by pen.
     */
    private void doPinchingZoom(float xFirst, float yFirst, float xSecond, float ySecond) {
        double secondDist = GeometryUtility.distance(xFirst, yFirst, xSecond, ySecond);
        // Changes of 10 px or less from the starting distance are ignored, so small finger jitter
        // does not zoom.
        if (Math.abs(initialDistance - secondDist) > 10) {
            this.setScreenDistance(secondDist);
        }
    }

    /**
     * Pending map tasks are cancelled, the factor snapped to a scale index, that index set on the
     * map component and the snapped matrix drawn, in that order; finish runs even if one of these
     * steps throws.
     */
    private void stopPinchingZoom() {
        onTouchHandling = false;
        try {
            MapComponent mapImpl = getMapComponent();
            mapImpl.cancelTasksFromQueue();
            setScalingFactorWithScaleIndex(this.scalingFactor);
            mapImpl.setScaleIndex(this.scaleIndex);
            mapImpl.drawTransformed(this.pinchMatrix);
        } finally {
            finish();
        }
    }

}
