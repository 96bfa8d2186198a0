/*
 * Abstract FrameLayout base for a map screen that connects the inflated layout, gesture and touch
 * handling, map tool execution, on-top drawings and local broadcast commands to the shared
 * MapComponent singleton. Setup is deferred: resume() either initializes at once when the view
 * already has a size or waits for the first global layout with a nonzero size, after which
 * lateInitializationWrapper marks the view ready, applies any saved bundle and drains queued
 * hooks. onDraw and invalidateView share drawingMode and triggerInvalidateAfterDrawing so that
 * redraw requests arriving mid-draw collapse into one postInvalidate. recycle() unhooks the
 * listeners and receivers and recycles the owned collaborators.
 */
package pl.com.norveno.android.mapview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.graphics.ColorMatrixHelper;
import pl.com.norveno.android.libs.commons.lang.RunnableWithParam;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.ActionBarProgressDisplay;
import pl.com.norveno.android.mapview.controls.GestureAndDoubleTapListener;
import pl.com.norveno.android.mapview.controls.MapTouchListener;
import pl.com.norveno.android.mapview.controls.TouchDelegator;
import pl.com.norveno.android.mapview.controls.ZoomToolWrapper;
import pl.com.norveno.android.mapview.delegates.ZoomButtonGUIManager;
import pl.com.norveno.android.mapview.drawings.MapViewDrawingContainer;
import pl.com.norveno.android.mapview.drawings.MapViewInfoDrawing;
import pl.com.norveno.android.mapview.drawings.MapViewInfoPanelsContainer;
import pl.com.norveno.android.mapview.drawings.MapViewScaleDrawing;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.DrawMapInBackgroundMode;
import pl.com.norveno.android.mapview.maptools.MapToolExecutor;
import pl.com.norveno.android.mapview.maptools.MapToolStatus;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.mapview.maptools.NavigationMapTool;
import pl.com.norveno.android.mapview.maptools.ZoomButtonScreenTool;
import pl.com.norveno.android.view.ActionBarHelper;

public abstract class MapViewBase extends FrameLayout implements Recyclable {

    private static final String TAG = MapViewBase.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Callback deferred until late initialization succeeds; hooks added earlier sit on a Stack, so
     * they run in reverse order of registration (last added runs first).
     */
    public interface LateInitializationHook {

        void lateInitialization();
    }

    /**
     * Single listener slot; null means no one is notified, and each setter call replaces the
     * previous listener.
     */
    private OnLongPressPointListener longPressPointListener = null;
    public interface OnLongPressPointListener {
        void onLongPress(MotionEvent e);
    }

    /**
     * Called from the constructor, before subclass fields are initialized, so implementations must
     * return a constant and not read subclass instance state; its string form also keys the
     * MapToolExecutor.
     */
    protected abstract int getLayoutResource();


    /**
     * Default toolbar set identifier; subclasses override it to select a different set.
     */
    public int getToolbarSet() {
        return 1;
    }

    /**
     * Set once by recycle() and never cleared here; callbacks and onDraw check it to stop touching
     * the map after teardown.
     */
    protected boolean recycled = false;

    /**
     * Starts true, so invalidateView does nothing until the first resume().
     */
    private boolean paused = true;
    /**
     * Last visibility pushed to the UI, used to skip redundant progress updates.
     */
    private boolean busyProgressVisible = false;
    /**
     * Null when no filter is active; otherwise passed to every map and tool draw call.
     */
    private Paint colorFilterPaint = null;
    private MapViewColorFilter colorFilter = MapViewColorFilter.NO_FILTER;

    /**
     * True only while onDraw runs; atomic because invalidateView may be called from background
     * threads.
     */
    private AtomicBoolean drawingMode = new AtomicBoolean(false);
    /**
     * Guarded by this object's monitor both in invalidateView and at the end of onDraw.
     */
    private boolean triggerInvalidateAfterDrawing = false;

    /**
     * Set only by lateInitializationWrapper after success; decides whether
     * addLateInitializationHook runs a hook now or queues it.
     */
    private boolean isInitialized = false;
    /**
     * Bundle kept from onRestoreInstanceState until late initialization can apply it.
     */
    private Bundle restoredStateBundle = null;

    /**
     * Handed to mapComponent.setMapView; progress may be reported off the UI thread, so the
     * visibility change is posted to the UI thread.
     */
    protected MapComponentCallbackEvent mapCallbackEventHandler = new MapComponentCallbackEvent() {
        @Override
        public void onMapProgressUpdate(final boolean inProgress) {
            if (!recycled) {
                activity.runOnUiThread(new RunnableWithParam<Boolean>(inProgress) {
                    public void run() {
                        MapViewBase.this.setBusyProgressVisible(param);
                    }
                });
                // invalidateView itself chooses invalidate or postInvalidate according to the
                // calling thread, so calling it here from any thread is fine.
                if (!inProgress) invalidateView();
            }
        }

        @Override
        public void onMapInvalidateNeeded() {
            if (!recycled) invalidateView();
        }
    };

    /**
     * A map schema change can alter whether the component is initialized, so zoom button
     * enablement is refreshed.
     */
    private final MapComponent.OnMapChangeListener onMapSchemaChangeListener = new MapComponent.OnMapChangeListener() {
        @Override
        public void onMapChange(int mapCrs) {
            updateMapViewControlsState();
        }
    };


    /**
     * Receives the five actions registered in the constructor; any other "mapView:" action falls
     * through all branches and is ignored.
     */
    private BroadcastReceiver mapViewBaseListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().startsWith("mapView:")) {
                if ("mapView:refreshView".equals(intent.getAction())) {
                    invalidateView();
                } else if ("mapView:zoomToFullExtent".equals(intent.getAction())) {
                    zoomToFullExtent();
                } else if ("mapView:showProgressDialog".equals(intent.getAction())) {
                    String message = intent.getStringExtra("message");
                    ProgressInfoDialogFragment.showDialog(activity, message);
                } else if ("mapView:hideProgressDialog".equals(intent.getAction())) {
                    ProgressInfoDialogFragment.hideDialog(activity);
                } else if ("mapView:zoomTo1KmExtent".equals(intent.getAction())) {
                    // Without a centerPoint extra the no-argument overload is used, which passes
                    // (0, 0).
                    if (intent.hasExtra("centerPoint")) {
                        PointF centerPoint = intent.getParcelableExtra("centerPoint");
                        zoomInToOneKilometer(centerPoint.x, centerPoint.y);
                    } else {
                        zoomInToOneKilometer();
                    }
                }

            }
        }
    };

    /**
     * Waits for the first layout in which both dimensions are positive, then removes itself so
     * initialization runs only once, using the API 16+ removal method where available and the
     * deprecated one before that.
     */
    @SuppressWarnings("deprecation")
    private ViewTreeObserver.OnGlobalLayoutListener mainLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public void onGlobalLayout() {
            if ((getWidth() > 0) && (getHeight() > 0)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // The view may have been recycled between registering the listener and its first
                // layout; in that case initialization is skipped.
                if (!isRecycled()) lateInitializationWrapper();
            }
        }
    };

    /**
     * Captured as the thread that constructs the view; invalidateView compares against it to
     * choose invalidate or postInvalidate.
     */
    protected final Thread uiThread = Thread.currentThread();

    protected final Activity activity;
    protected final MapComponent mapComponent;
    protected final Stack<LateInitializationHook> lateInitializationHooks;

    /**
     * Applied as top padding of the visible map layout so its content starts below the action bar.
     */
    protected final int actionBarHeight;

    private final ZoomButtonGUIManager zoomButtonGUIManager;
    private final MapToolExecutor mapToolExecutor;
    private final TemporalMapLayerCollection temporalLayers;
    private final ProgressBar busyProgress;
    private MapTouchListener onTouchListenerContainer;

    protected final MapViewDrawingContainer mapViewDrawings;
    private final MapViewScaleDrawing mapViewScaleDrawing;
    private final MapViewInfoPanelsContainer panelsContainer;

    protected LocalBroadcastManager localBroadcastManager;
    private final ZoomToolWrapper zoomToolWrapper;


    /**
     * The context must be an Activity, or the cast throws ClassCastException; the layout is
     * inflated before any findViewById call.
     */
    public MapViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.activity = (Activity)context;
        this.mapComponent = MapComponent.getInstance();
        this.lateInitializationHooks = new Stack<>();

        inflate(context, getLayoutResource(), this);

        actionBarHeight = ActionBarHelper.getActionBarHeight(context);
        RelativeLayout mapVisibleLayout = (RelativeLayout)findViewById(R.id.map_view_mapVisibleLayout);
        mapVisibleLayout.setPadding(0, actionBarHeight, 0, 0);

        this.zoomButtonGUIManager = new ZoomButtonGUIManager(this);

        // The layout resource id, as a string, is passed to the executor, so views using the same
        // layout share that key.
        mapToolExecutor = new MapToolExecutor(this, mapComponent, String.valueOf(getLayoutResource()));

        temporalLayers = new TemporalMapLayerCollection(mapComponent);

        busyProgress = (ProgressBar)findViewById(R.id.map_view_busyProgress);

        // FrameLayout skips onDraw by default as a ViewGroup; clearing the flag is what makes the
        // map drawing below run.
        setWillNotDraw(false);
        // The same delegator is shared by the gesture listener and the touch listener so both see
        // the same routing.
        TouchDelegator touchDelegator = new TouchDelegator();
        // create new tap detector
        GestureAndDoubleTapListener gestureListener = new GestureAndDoubleTapListener(context, this, mapComponent, touchDelegator);
        GestureDetector gd = new GestureDetector(context, gestureListener );
        gd.setOnDoubleTapListener( gestureListener );
        gd.setIsLongpressEnabled(true);
        //register tap detector to "on touch listener"
        onTouchListenerContainer = new MapTouchListener(this, mapComponent, touchDelegator, gd);
        setOnTouchListener(onTouchListenerContainer);

        mapViewDrawings = new MapViewDrawingContainer();
        mapViewScaleDrawing = new MapViewScaleDrawing(getContext());
        panelsContainer = new MapViewInfoPanelsContainer(this);

        // Unregistered in recycle(); without that the singleton would keep this view reachable.
        mapComponent.registerOnMapChangeListener(onMapSchemaChangeListener);

        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        zoomToolWrapper = new ZoomToolWrapper(this, mapComponent);
        // Five filters share one receiver, and the single unregisterReceiver call in recycle()
        // removes all of them.
        localBroadcastManager.registerReceiver(mapViewBaseListener, new IntentFilter("mapView:refreshView"));
        localBroadcastManager.registerReceiver(mapViewBaseListener, new IntentFilter("mapView:zoomToFullExtent"));
        localBroadcastManager.registerReceiver(mapViewBaseListener, new IntentFilter("mapView:zoomTo1KmExtent"));
        localBroadcastManager.registerReceiver(mapViewBaseListener, new IntentFilter("mapView:showProgressDialog"));
        localBroadcastManager.registerReceiver(mapViewBaseListener, new IntentFilter("mapView:hideProgressDialog"));
    }

    /**
     * Enable/disable GestureDetectors for selection and zoom
     * Only OnTouchListener is active if disabled
     *
     * @param mEnable Enable/disable the detectors
     */
    public void gestureDetectorSwitch(boolean mEnable){
        onTouchListenerContainer.gestureDetectorSwitch(mEnable);
    }

    public interface MapButtonClickListener extends View.OnClickListener, View.OnLongClickListener {}

    /**
     * Click does nothing; long click returns true, which marks the event as consumed so no further
     * long-click handling happens.
     */
    protected class MapButtonAnyClickListener implements View.OnClickListener, View.OnLongClickListener  {

        @Override
        public void onClick(View view) {

        }

        @Override
        public boolean onLongClick(View view) {
            return true;
        }

    }

    /**
     * Attaches this view to the shared MapComponent; on success it clears and rebuilds the on-top
     * drawings (info, scale, panels) so repeated calls, such as one per resume, do not stack
     * duplicates. Returns false when setMapView refuses the view.
     */
    protected boolean lateInitialization() {
        boolean result = true;
        if (mapComponent.setMapView(this, mapCallbackEventHandler, true)) {
            mapViewDrawings.clearAllDrawings();
            mapViewDrawings.addOnTopDrawing(new MapViewInfoDrawing(getContext(), this));
            mapViewDrawings.addOnTopDrawing(mapViewScaleDrawing);
            mapViewDrawings.addOnTopDrawing(panelsContainer);
            updateMapViewControlsState();
        } else {
            result = false;
        }
        return result;
    }

    private void lateInitializationWrapper() {
        if (lateInitialization()) {
            // Synchronized with addLateInitializationHook so a hook is either queued before this
            // drain or run directly after the flag is set, never lost or run twice.
            synchronized (this) {
                isInitialized = true;
                if (restoredStateBundle != null) {
                    // The restored bundle is applied before the hooks run and is cleared so it is
                    // applied only once.
                    actuallyRestoreInstanceState(restoredStateBundle);
                    restoredStateBundle = null;
                }
                while (!lateInitializationHooks.empty()) {
                    LateInitializationHook lateInitializationHook = lateInitializationHooks.pop();
                    lateInitializationHook.lateInitialization();
                }
            }
        }
    }

    public FragmentManager getFragmentManager() {
        return activity.getFragmentManager();
    }

    public Rect getPositionOfZoomInButton() {
        return zoomButtonGUIManager.getPositionOfZoomInButton();
    }

    public Rect getPositionOfZoomOutButton() {
        return zoomButtonGUIManager.getPositionOfZoomOutButton();
    }

    public void addOnTouchListener(OnTouchListener listener) {
        onTouchListenerContainer.addListener(listener);
    }

    public boolean removeOnTouchListener(OnTouchListener listener) {
        return onTouchListenerContainer.removeListener(listener);
    }

    public void setOnLongPressPointListener(OnLongPressPointListener listener) {
        longPressPointListener = listener;
    }

    /**
     * When already initialized, the hook runs immediately on the caller's thread while this
     * object's lock is held.
     */
    public synchronized void addLateInitializationHook(LateInitializationHook lateInitializationHook) {
        if (isInitialized)
            lateInitializationHook.lateInitialization();
        else
            lateInitializationHooks.push(lateInitializationHook);
    }

    /**
     * Builds the paint for the current filter: for example, GRAY_SCALE fills the matrix with the
     * grayscale preset and HIGH_CONTRAST passes 1.8 and -0.2 to the contrast helper; any other
     * value apart from NO_FILTER throws IllegalStateException.
     */
    private void updateColorFilterParams() {
        if (colorFilter == MapViewColorFilter.NO_FILTER)
            colorFilterPaint = null;
        else {
            ColorMatrix colorMatrix = new ColorMatrix();
            switch (colorFilter) {
                case GRAY_SCALE:
                    ColorMatrixHelper.setGrayscaleCCIR601Filter(colorMatrix);
                    break;
                case HIGH_CONTRAST:
                    ColorMatrixHelper.setContrastFilter(colorMatrix, 1.8f, -0.2f);
                    break;
                default:
                    throw new IllegalStateException(String.format("Unsupported color filter: %s.", colorFilter));
            }
            colorFilterPaint = new Paint();
            colorFilterPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }
    }

    /**
     * Setting the same filter again is a no-op, avoiding a paint rebuild and a redraw.
     */
    public void setColorFilter(MapViewColorFilter colorFilter) {
        if (this.colorFilter != colorFilter) {
            this.colorFilter = colorFilter;
            updateColorFilterParams();
            invalidateView();
        }
    }

    /**
     * Default pulse of 50 ms, used after successful zoom-to-extent actions.
     */
    public void vibrateCall() {
        vibrateCall(50);
    }

    protected void vibrateCall(long milis) {
        Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milis);
    }

    /**
     * The offset is in scale-index steps; zoomInOnce passes +1 and zoomOutOnce passes -1.
     */
    public void zoomByButton(int scaleIndexOffset) {
        ZoomButtonScreenTool zoomTool = new ZoomButtonScreenTool(scaleIndexOffset);
        executeNavigationTool(zoomTool);
    }

    public void zoomToAnimation(int x, int y, int scaleOffset) {
        zoomToolWrapper.zoomToAnimation(x, y, scaleOffset);
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Reports the shared component's readiness and main tile provider, not the private
     * isInitialized field used for hooks; onDraw depends on this check.
     */
    public boolean isInitialized() {
        return mapComponent.isInitialized() && (mapComponent.getMainTileProvider() != null);
    }

    @Override
    public boolean isRecycled() {
        return recycled;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void recycle() {
        // Flagged first so callbacks arriving during teardown already see the view as recycled.
        recycled = true;
        setOnTouchListener(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getViewTreeObserver().removeOnGlobalLayoutListener(mainLayoutListener);
        } else {
            getViewTreeObserver().removeGlobalOnLayoutListener(mainLayoutListener);
        }
        localBroadcastManager.unregisterReceiver(mapViewBaseListener);
        mapComponent.unregisterOnMapChangeListener(onMapSchemaChangeListener);

        temporalLayers.recycle();
        mapToolExecutor.recycle();
    }

    /**
     * The long press is reported only when no custom tool is executing and a listener is set.
     */
    public void raiseOnLongPressPointEvent(MotionEvent e) {
        if((getMapToolExecutor().getExecutingCustomTool() == null) && (longPressPointListener != null))
            longPressPointListener.onLongPress(e);
    }

    /**
     * Buttons are enabled exactly when the map component reports that it is initialized.
     */
    protected void updateMapViewControlsState() {
        zoomButtonGUIManager.setButtonsEnabled(mapComponent.isInitialized());
    }

    private void setBusyProgressVisible(boolean visible) {
        if (busyProgressVisible != visible) {
            busyProgressVisible = visible;
            // Activities that display progress in the action bar get the indicator in slot 1;
            // otherwise the view's own ProgressBar is shown, and INVISIBLE keeps its layout space
            // when hidden.
            if (activity instanceof ActionBarProgressDisplay) {
                ((ActionBarProgressDisplay) activity).setProgressBarVisibility(1, visible);
            } else {
                busyProgress.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * While paused, requests are dropped; during a draw they only set a flag, so three calls made
     * inside one onDraw produce a single postInvalidate at its end.
     */
    public void invalidateView() {
        if (!paused) {
            if (!drawingMode.get()) {
                invalidateViewFull(Thread.currentThread() == uiThread);
            } else {
                // trigger postInvalidate after drawing, handled at the end of onDraw
                synchronized (this) {
                    if (!triggerInvalidateAfterDrawing) {
                        triggerInvalidateAfterDrawing = true;
                    }
                }
            }
        }
    }

    private void invalidateViewFull(boolean fromUiThread) {
        if (fromUiThread) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    public void runOnUiThread(Runnable task) {
        activity.runOnUiThread(task);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stale request is cleared before the frame starts, since this draw already covers it.
        triggerInvalidateAfterDrawing = false;
        drawingMode.set(true);

        super.onDraw(canvas);

        if ((!recycled) && (isInitialized())) {
            boolean wasZoomToolDrawn = false;
            NavigationMapTool naviTool = mapToolExecutor.getExecutingNavigationTool();
            // An executing navigation tool chooses how the map beneath it is drawn: from the
            // memory cache, fully, or as background only, before drawing its own overlay.
            if ((naviTool != null) && (naviTool.getStatus() == MapToolStatus.EXECUTING)) {
                DrawMapInBackgroundMode bgMode = naviTool.getDrawMapInBackgroundMode();
                if (bgMode != DrawMapInBackgroundMode.DO_NOT_DRAW) {
                    mapComponent.drawMapOnMapView(canvas, colorFilterPaint, temporalLayers,
                            (bgMode == DrawMapInBackgroundMode.DRAW_FROM_MEM_CACHE), true);
                } else {
                    mapComponent.drawBackgroundOnCanvas(canvas);
                }
                naviTool.drawOnMapView(canvas, colorFilterPaint);
                // When the running tool is a touch or button zoom, the custom tool and the on-top
                // drawings are skipped for this frame.
                wasZoomToolDrawn = naviTool.getToolType().isFlagInMask(MapToolType.ZOOM_TOUCH.flag | MapToolType.ZOOM_BUTTON.flag);
            } else {
                // With no active navigation tool the map is drawn with both extra flags false.
                mapComponent.drawMapOnMapView(canvas, colorFilterPaint, temporalLayers, false, false);
            }

            CustomMapTool customTool = mapToolExecutor.getExecutingCustomTool();
            if ((!wasZoomToolDrawn) && (customTool != null) && (customTool.getStatus() != MapToolStatus.FINISHED)) {
                customTool.drawOnMapView(canvas, colorFilterPaint);
            }

            if (!wasZoomToolDrawn) {
                mapViewDrawings.drawOnTop(canvas, mapComponent);
            }
            // invalidate requested while drawing is performed here
            drawingMode.set(false);
            synchronized (this) {
                if (triggerInvalidateAfterDrawing) {
                    triggerInvalidateAfterDrawing = false;
                    // postInvalidate schedules the next frame instead of invalidating from inside
                    // onDraw.
                    postInvalidate();
                }
            }
        } else {
            // When recycled or not initialized, pending requests are discarded and no redraw is
            // scheduled.
            drawingMode.set(false);
            synchronized (this) {
                if (triggerInvalidateAfterDrawing) {
                    triggerInvalidateAfterDrawing = false;
                }
            }
        }
    }

    public void setZoomButtonsState(boolean displayButtons) {
        zoomButtonGUIManager.setZoomButtonsState(displayButtons);
    }

    public boolean isZoomButtonsDefaultState() {
        return zoomButtonGUIManager.isZoomButtonsDefaultState();
    }

    public void setVisibilityOfScaleBar(boolean visibility) {
        mapViewScaleDrawing.setEnabled(visibility);
    }

    public MapViewInfoPanelsContainer getPanelsContainer() {
        return panelsContainer;
    }

    public MapToolExecutor getMapToolExecutor() {
        return mapToolExecutor;
    }

    public TemporalMapLayerCollection getTemporalLayers() {
        return temporalLayers;
    }

    public void executeCustomTool(CustomMapTool mapTool) {
        mapToolExecutor.executeCustomTool(mapTool);
    }

    public void executeNavigationTool(NavigationMapTool mapTool) {
        mapToolExecutor.executeNavigationTool(mapTool);
    }

    public void executeNavigationTools(NavigationMapTool[] mapTools) {
        mapToolExecutor.executeNavigationTools(mapTools);
    }

    /**
     * Idempotent; only the first call after a resume cancels the component's queued tasks.
     */
    public void pause() {
        if (!paused) {
            paused = true;
            mapComponent.cancelTasksFromQueue();
        }
    }

    public void resume() {
        // When the view already has a size, lateInitialization runs directly rather than through
        // lateInitializationWrapper, so queued hooks and a pending restored bundle are processed
        // only on the global-layout path.
        if (paused) {
            if ((getWidth() != 0) && (getHeight() != 0)) {
                lateInitialization();
            } else {
                ViewTreeObserver vto = getViewTreeObserver();
                vto.addOnGlobalLayoutListener(mainLayoutListener);
            }
            // Cleared only after setup is arranged; the invalidateView call below then requests
            // the first frame.
            paused = false;
            mapComponent.resumeTasksFromQueue();
            invalidateView();
        }
    }

    /**
     * Works only in a TaxusOrmLiteActivity whose helper is a MetaDatabaseHelper; invalid extent
     * and database errors are shown as toasts and return false.
     */
    private boolean zoomToFullExtent() {
        boolean result = false;

        if (activity instanceof TaxusOrmLiteActivity) {
            try {
                mapComponent.zoomToFullExtent((MetaDatabaseHelper) ((TaxusOrmLiteActivity)activity).getHelper());
                result = true;
            } catch (InvalidExtentException e) {
                Toast.makeText(getContext(), R.string.invalid_extent, Toast.LENGTH_SHORT).show();
            } catch (SQLException e) {
                Toast.makeText(getContext(), R.string.toast_database_error, Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.w(TAG, "Cannot zoom to full extent in this activity: " + activity.getClass().getSimpleName());
        }

        return result;
    }

    public MapComponent getMapComponent() {
        return mapComponent;
    }

    /**
     * Only the tool executor's state is saved.
     */
    public void onSaveInstanceState(Bundle outBundle) {
        mapToolExecutor.onSaveInstanceState(outBundle);
    }

    /**
     * Final and storing only: the bundle is applied during late initialization, so subclasses
     * override actuallyRestoreInstanceState instead.
     */
    public final void onRestoreInstanceState(Bundle inBundle) {
        restoredStateBundle = inBundle;
    }

    protected void actuallyRestoreInstanceState(Bundle inBundle) {
        mapToolExecutor.onRestoreInstanceState(inBundle);
    }

    public void zoomOutOnce() {
        zoomByButton(-1);
    }

    public void zoomInOnce() {
        zoomByButton(1);
    }

    public void zoomOutToFullExtent() {
        // The toast and vibration happen only when the zoom succeeded.
        if (zoomToFullExtent()) {
            Toast.makeText(activity, R.string.toast_zoom_to_full_extent, Toast.LENGTH_SHORT).show();
            vibrateCall();
        }
    }

    public void zoomInToOneKilometer() {
        zoomInToOneKilometer(0, 0);
    }

    public void zoomInToOneKilometer(float centerPointX, float centerPointY) {
        // Feedback is given only when the wrapper reports success.
        if (zoomToolWrapper.zoomToOneKilometerExtent(centerPointX, centerPointY)) {
            Toast.makeText(activity, R.string.toast_zoom_to_1km_extent, Toast.LENGTH_SHORT).show();
            vibrateCall();
        }
    }
}
