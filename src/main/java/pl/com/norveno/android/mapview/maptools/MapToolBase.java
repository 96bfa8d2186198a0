package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;

import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

public abstract class MapToolBase implements MapTool {

	public static final String TOOL_CLASS = "toolClass";

	/** Map view to which this map tool is attached */
	private MapViewBase mapView;
	/** Map component on which this tool is executed */
	private MapComponent mapComponent = null;
	/** Tool execution status */
	private MapToolStatus status;
	/** Tool mode-changing listener */
	private OnStatusChangeListener onStatusChangeListener;
	private Bundle preservedState;
	/** Tag used to identify this object in LogCat */
	protected final String tag = getClass().getSimpleName();
	/**
	 * If true, this tool has been recycled and cannot be executed anymore.
	 */
	private boolean recycled = false;

	/**
	 * Map schema change listener set to the map component on which the tool is
	 * executed.
	 */
	private MapComponent.OnMapChangeListener mapComponentOnMapSchemaChangeListener = new MapComponent.OnMapChangeListener() {
		@Override
		public void onMapChange(int newMapCrs) {
			// Forwards to an overridable hook, so subclasses need not register listeners of their
			// own.
			MapToolBase.this.onMapChange(newMapCrs);
		};
	};

	/**
	 * View change listener set to the map component on which the tool is executed
	 */
	private MapComponent.OnMapViewChangeListener mapComponentOnMapViewChangeListener = new MapComponent.OnMapViewChangeListener() {
		@Override
		public void onMapViewChange(MapViewBase mapView) {
			MapToolBase.this.onMapViewChange(mapView);
		};
	};

	protected MapToolBase() {
		status = MapToolStatus.READY;
	}

	/**
	 * The state is only stored here. execute applies it once the tool runs.
	 */
	protected MapToolBase(Bundle state) {
		this();
		preserveState(state);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// MapToolExecutor.onRestoreInstanceState reads this class name and calls the public Bundle
		// constructor by reflection. Subclasses that save more state must call super and provide
		// that constructor.
		outState.putString(MapToolBase.TOOL_CLASS, getClass().getName());
	}

	protected MapViewBase getMapView() {
		return mapView;
	}

	@Override
	public void attachMapView(MapViewBase mapView) {
		this.mapView = mapView;
	}

	@Override
	public void drawOnMapView(Canvas canvas, Paint bitmapPaint) {

	}

	/**
	 * A tool executes at most once: only READY passes the check, and finish leaves the tool
	 * FINISHED. Validation and listener registration run under the lock, but executeTool runs
	 * outside it.
	 */
	@Override
	public final void execute(MapComponent mapComponent) {
		synchronized (this) {
			if (mapComponent == null) {
				throw new IllegalArgumentException("Tool container cannot be a null value!");
			}
			if (status != MapToolStatus.READY) {
				throw new IllegalStateException("This tool has status different from READY and PAUSED: " + status.toString());
			}
			this.mapComponent = mapComponent;
			mapComponent.registerOnMapChangeListener(mapComponentOnMapSchemaChangeListener);
			mapComponent.registerOnMapViewChangeListener(mapComponentOnMapViewChangeListener);
			setStatus(MapToolStatus.EXECUTING);
		}
		// Saved state is applied after executeTool, so the subclass has set itself up before
		// onRestoreInstanceState runs. It is then cleared so it is applied only once.
		executeTool();
		if (preservedState != null) {
			onRestoreInstanceState(preservedState);
			preservedState = null;
		}
	};

	/**
	 * Execute tool. After successful injection (if not already executing) this method will be called. Concrete tool should
	 * override it for defining its behaviour.
	 */
	protected abstract void executeTool();

	@Override
	public final void finish() {
		if (status != MapToolStatus.FINISHED) {
			// finishTool runs before the status change, so the status listener sees a tool that
			// has already cleaned up. recycle then detaches the map listeners.
			finishTool();
			setStatus(MapToolStatus.FINISHED);
			this.recycle();
		}
	}

	/**
	 * Anything needed to finish/exit tool should be there
	 */
	protected void finishTool() {

	}

	protected MapComponent getMapComponent() {
		return mapComponent;
	}

	@Override
	public MapToolStatus getStatus() {
		return status;
	}

	@Override
	public boolean isNavigationToolAllowed(MapToolType navigationToolType) {
		return true;
	}

	/**
	 * Invalidate map view bound with map component on which this tool is actually executing.
	 * 
	 * @return <code>false</code> if tool has no map component, otherwise the result of
	 *         {@link MapComponent#invalidateMapView()}
	 * @see MapComponent#invalidateMapView()
	 */
	protected boolean invalidateMapView() {
		return mapComponent != null && mapComponent.invalidateMapView();
	}

	/**
	 * Invalidate map view bound with map component on which this tool is actually executing. Use it if you changed something on
	 * tool bitmap buffer and you want to schedule buffer refresh and redraw.<br/>
	 * It is equivalent to:
	 * 
	 * <pre>
	 * if (getMapComponent() != null) {
	 * 	// schedule buffer refresh
	 * 	getMapComponent().setMapBufferNeedsRefresh(true);
	 * 	// schedule redraw
	 * 	getMapComponent().invalidateMapView();
	 * }
	 * </pre>
	 * 
	 * @return <code>false</code> if tool has no map component, otherwise the result of
	 *         {@link MapComponent#invalidateMapView()}
	 * @see MapComponent#invalidateMapView()
	 */
	protected boolean refreshMapView() {
		boolean refreshed = false;
		if (mapComponent != null) {
			mapComponent.setMapBufferNeedsRefresh(true);
			refreshed = mapComponent.invalidateMapView();
		}
		return refreshed;
	}

	protected void onMapChange(int newMapCrs) {

	}

	protected void onMapViewChange(MapViewBase newMapView) {

	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	/**
	 * Standard recycle method implementation
	 */
	@Override
	public final void recycle() {
		// The flag is set before recycleTool runs. recycle never changes the status, so a tool
		// recycled without finish keeps its old status.
		recycled = true;
		recycleTool();
		synchronized (this) {
			if (mapComponent != null) {
				mapComponent.unregisterOnMapChangeListener(mapComponentOnMapSchemaChangeListener);
				mapComponent.unregisterOnMapViewChangeListener(mapComponentOnMapViewChangeListener);
				mapComponent = null;
			}
		}

	}

	/**
	 * Always override this method when your tool needs a proper recycle
	 */
	protected void recycleTool() {

	};

	@Override
	public void setOnStatusChangeListener(OnStatusChangeListener statusChangeListener) {
		this.onStatusChangeListener = statusChangeListener;
	}

	protected void preserveState(Bundle state) {
		this.preservedState = state;
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {

	}

	private void setStatus(MapToolStatus status) {
		// Listeners hear only of real changes; setting the same status again is silent.
		if (this.status != status) {
			this.status = status;
			if (onStatusChangeListener != null) {
				onStatusChangeListener.onStatusChange(this);
			}
		}
	}

}
