/*
 * Animates the map center from its current position to a fixed target point on a background
 * thread. executeTool stores the vector from the current center to the target and starts the
 * thread, which drives a Scroller from 0 to 100 over durationMillis and moves the center along
 * that vector at each step. On normal completion the center is set exactly on the target.
 * cancelTool and recycleTool stop the animation through a flag the thread checks between steps.
 */
package pl.com.norveno.android.mapview.maptools;

import android.util.Log;
import android.widget.Scroller;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

public class ScrollGpsTrackingTool extends NavigationMapToolBase {

	private static final boolean DEBUG = false;
	
    public static final String CENTER_POINT_PARAM = "centerPoint";
    public static final String DURATION_PARAM = "duration";

    private static final int durationMillisDefault = 240;
    /**
     * Sleep between animation steps; with the default 240 ms duration this gives about six steps.
     */
    private static final int scrollStepTime = 40;
    /**
     * Scroller end value; progress p places the center p percent of the way to the target.
     */
    private static final int maxProgressValue = 100;

    private final MapPoint targetPoint;
    /**
     * Target minus the map center at execution time; set by executeTool and read on the animation
     * thread.
     */
    private MapPoint vectorToTarget;

    private int durationMillis = durationMillisDefault;

    private ScrollMapAnimationTask scrollTask = null;

    public ScrollGpsTrackingTool(double xTarget, double yTarget) {
        super(MapToolType.SCROLL_MAP);
        this.targetPoint = new MapPoint(xTarget, yTarget);
    }

    /**
     * Only affects animations started after this call, since the thread reads durationMillis when
     * it starts scrolling.
     */
    public void setDurationMillis(int value) {
        if (value <= 0) {
            throw new IllegalArgumentException("Duration milliseconds must be greater than zero.");
        }
        this.durationMillis = value;
    }

    /**
     * Skips threads that have ended or were already cancelled; a running thread stops at its next
     * loop check.
     */
    protected void cancelTool() {
        if (scrollTask != null && scrollTask.getState() != Thread.State.TERMINATED && !scrollTask.isCancelled()) {
            scrollTask.cancel();
        }
    }

    @Override
    public DrawMapInBackgroundMode getDrawMapInBackgroundMode() {
        return DrawMapInBackgroundMode.FULL_DRAW;
    }

    @Override
    protected void executeTool() {
        MapPoint mapCenter = getMapComponent().getMapCenter();
        vectorToTarget = new MapPoint(targetPoint.x - mapCenter.x, targetPoint.y - mapCenter.y);
        scrollTask = new ScrollMapAnimationTask();
        scrollTask.start();
    }

    @Override
    protected void recycleTool() {
        cancelTool();
        if (scrollTask != null) {
            scrollTask = null;
        }
    }

    /**
     * Unlike the navigation base, scrolling starts without pausing map tasks.
     */
    @Override
    public boolean shouldPauseTasksBeforeExecution() {
        return false;
    }

    private void setMapCenterToTargetPoint() {
        if (! isRecycled()) {
            getMapComponent().setMapCenter(targetPoint);
            invalidateMapView();
        }
    }

    /**
     * vectorFactor 1 gives the start center and 0 the target: with start (0, 0), target (100, 50)
     * and factor 0.75 the center goes to (25, 12.5). Redraws only when centerMapTo returns true.
     */
    private void setMapCenterToTargetPointWithFactor(double vectorFactor) {
        if (! isRecycled()) {
            double xNew = targetPoint.x - vectorToTarget.x * vectorFactor;
            double yNew = targetPoint.y - vectorToTarget.y * vectorFactor;
            if (getMapComponent().centerMapTo(xNew, yNew)) {
                invalidateMapView();
            }
        }
    }

    private class ScrollMapAnimationTask extends Thread {

        private static final int OK_RESULT = 0;
        private static final int CANCELLED_RESULT = 1;
        private static final int RECYCLED_RESULT = 2;

        private boolean cancelled = false;

        /**
         * -1 until run ends, then one of the three result codes.
         */
        private int result = -1;

        ScrollMapAnimationTask() {}
        
        public void cancel() {
            cancelled = true;
        }

        public int getResult() {
            return this.result;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        @Override
        public void run() {
            Scroller scroller;
            synchronized (this) {
                if (isRecycled()) {
                    this.result = RECYCLED_RESULT;
                    return;
                }
                scroller  = new Scroller(getMapComponent().getAppContext());
            }
            scroller.startScroll(0, 0, maxProgressValue, maxProgressValue, durationMillis);
            int lastProgressValue = 0;
            // Ends when cancelled, when the scroller finishes or when progress reaches 100;
            // recycling or an interrupt also breaks out.
            while (!cancelled && !scroller.isFinished() && lastProgressValue < maxProgressValue) {
                try {
                    Thread.sleep(scrollStepTime);
                } catch (InterruptedException ex) {
                    Log.w(tag, "InterruptedException: " + ex.getMessage());
                    break;
                }
                if (isRecycled()) {
                    break;
                }
                if (!scroller.computeScrollOffset()) { 
                	break;
                }
                int progressValue = scroller.getCurrX();
                if (lastProgressValue != progressValue) {
                    lastProgressValue = progressValue;
                    // Progress 40 gives factor 0.6, leaving 60 percent of the vector still to
                    // travel.
                    double vectorFactor = 1.0d * (maxProgressValue-lastProgressValue) / maxProgressValue;
                    setMapCenterToTargetPointWithFactor(vectorFactor);
                }
            }
            // Only a run that was neither recycled nor cancelled snaps to the exact target,
            // covering any final step the loop skipped.
            if (isRecycled()) {
                this.result = RECYCLED_RESULT;
            } else if (isCancelled()) {
                this.result = CANCELLED_RESULT;
            } else {
                this.result = OK_RESULT;
                setMapCenterToTargetPoint();
            }
        }

    };
}
