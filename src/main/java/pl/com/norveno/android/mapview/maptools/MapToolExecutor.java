package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

public class MapToolExecutor implements View.OnTouchListener, Recyclable {

	static final String TAG = MapToolExecutor.class.getSimpleName();
	static final boolean DEBUG = false;

	private boolean recycled = false;
	private final MapViewBase mapView;
	private final MapComponent mapComponent;

	/**
	 * General lock for all tools stack actions (add/remove/execution).
	 */
	private final ReentrantLock toolsLock = new ReentrantLock();
	private ArrayList<NavigationMapTool> toolsToExecute;
	/**
	 * Actually executing custom tool.
	 */
	private CustomMapTool executingCustomTool = null;
	/**
	 * Actually executing navigation tool.
	 */
	private NavigationMapTool executingNavigationTool = null;
	private static final String EXECUTING_CUSTOM_TOOL_PARAM = "executingCustomTool";

	private final String bundlePrefix;

	/**
	 * The tool status change listener which waits for custom tools status changes - waits for finish.
	 */
	private final MapTool.OnStatusChangeListener customToolStatusChangeListener = new MapTool.OnStatusChangeListener() {
		@Override
		public void onStatusChange(MapTool tool) {
			if (!recycled && tool.getStatus() == MapToolStatus.FINISHED) {
				removeMapToolHandling(tool);
				// Only the current custom tool clears the slot. A replaced tool has no listener by
				// then.
				if (tool == executingCustomTool) {
					toolsLock.lock();
					try {
						executingCustomTool = null;
					} finally {
						toolsLock.unlock();
					}
					mapComponent.invalidateMapView();
				}
			}
		}
	};

	/**
	 * The tool status change listener which waits for navigation tools status changes - waits for finish. When tool finishes,
	 * the work is moved to the next navigation tool.
	 */
	private final MapTool.OnStatusChangeListener navigationToolStatusChangeListener = new MapTool.OnStatusChangeListener() {

		@Override
		public void onStatusChange(MapTool tool) {
			if (!recycled && tool.getStatus() == MapToolStatus.FINISHED) {
				removeMapToolHandling(tool);
				toolsLock.lock();
				try {
					// Only the current navigation tool advances the queue. A tool that was already
					// replaced returns here.
					if (executingNavigationTool == tool) {
						executingNavigationTool = null;
						releaseExecutingNavigationTool((NavigationMapTool) tool);
					} else {
						return;
					}
				} finally {
					toolsLock.unlock();
				}
				// Called after unlocking; executeFirstTool takes the lock itself and calls execute
				// outside it.
				executeFirstTool(); // tool finished, activate next tool
			}
		}
	};

	/**
	 * @param mapView
	 *            map view connected to this tool executor
	 * @param mapComponent
	 *            map component to which this tool executor is connected
	 * @param bundlePrefix
	 *            prefix for Bundle key - use it as unique identifier if there are more than 1 MapToolExecutor and use Bundles
	 *            in the same activity, otherwise specify null
	 */
	public MapToolExecutor(MapViewBase mapView, MapComponent mapComponent, String bundlePrefix) {
		if (mapComponent == null) {
			throw new IllegalArgumentException("Map component cannot be null value!");
		}
		this.mapView = mapView;
		this.bundlePrefix = bundlePrefix;
		this.mapComponent = mapComponent;
		this.toolsToExecute = new ArrayList<NavigationMapTool>();
	}

	/**
	 * @return actual custom map tool or <code>null</code> if not present
	 */
	public CustomMapTool getExecutingCustomTool() {
		// A tool that reached FINISHED without its listener clearing the slot is dropped here.
		if (executingCustomTool != null && executingCustomTool.getStatus() == MapToolStatus.FINISHED) {
			executingCustomTool = null;
		}
		return executingCustomTool;
	}

	/**
	 * @return actual navigation map tool or <code>null</code> if not present
	 */
	public NavigationMapTool getExecutingNavigationTool() {
		if (executingNavigationTool != null && executingNavigationTool.getStatus() == MapToolStatus.FINISHED) {
			executingNavigationTool = null;
		}
		return executingNavigationTool;
	}

	public boolean isRecycled() {
		return recycled;
	}

	/**
	 * Standard recycle method implementation
	 */
	public void recycle() {
		CustomMapTool customTool = getExecutingCustomTool();
		NavigationMapTool navigationTool = getExecutingNavigationTool();
		// The queue is emptied first, so the finish of the running navigation tool starts no queued
		// tool.
		removeAllToolsToExecute();
		if (customTool != null)
			customTool.finish();
		if (navigationTool != null)
			navigationTool.finish();
		// recycled is set last, so the status listeners still react to the finishes above.
		recycled = true;

	}

	public void onParentActivityResult(int requestCode, int resultCode, Intent data) {
		toolsLock.lock();
		try {
			if (executingCustomTool != null) {
				executingCustomTool.onParentActivityResult(requestCode, resultCode, data);
			}
		} finally {
			toolsLock.unlock();
		}
	}

	public boolean executeCustomTool(CustomMapTool tool) {
		boolean success = true;
		if (tool != null)
			tool.attachMapView(mapView);
		toolsLock.lock();
		try {
			boolean executingToolNeedToBeFinished = false;
			if (executingCustomTool != null) {
				// The running custom tool decides whether it may be replaced. If it refuses, the
				// new tool is not executed and false is returned.
				executingToolNeedToBeFinished = executingCustomTool.canBeReplacedByCustomTool(tool);
				if (!executingToolNeedToBeFinished) {
					Log.w(TAG, String.format("Custom tool (%s) execution is not allowed while custom tool (%s) is executing.",
							tool.getClass().getSimpleName(), executingCustomTool.getClass().getSimpleName()));
					return false;
				}
			}
			if (executingToolNeedToBeFinished) {
				// The old tool's listener is removed first, so its finish does not clear
				// executingCustomTool.
				executingCustomTool.setOnStatusChangeListener(null);
				executingCustomTool.finish();
			}
			executingCustomTool = tool;
		} finally {
			toolsLock.unlock();
		}
		tool.setOnStatusChangeListener(customToolStatusChangeListener);
		tool.execute(mapComponent);
		return success;
	}

	public boolean executeNavigationTool(NavigationMapTool tool) {
		if (tool == null) {
			throw new IllegalArgumentException("Tool cannot be a null value!");
		}
		tool.attachMapView(mapView);
		return executeNavigationToolsArray(new NavigationMapTool[] { tool });
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		if (executingCustomTool != null && !executingCustomTool.isRecycled()) {
			Bundle bundle = new Bundle();
			executingCustomTool.onSaveInstanceState(bundle);
			// A null bundlePrefix is concatenated as the text "null". Two executors in one
			// activity need distinct prefixes.
			savedInstanceState.putBundle(bundlePrefix + MapToolExecutor.EXECUTING_CUSTOM_TOOL_PARAM, bundle);
		}
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey(bundlePrefix + MapToolExecutor.EXECUTING_CUSTOM_TOOL_PARAM)) {
			Bundle bundle = savedInstanceState.getBundle(bundlePrefix + MapToolExecutor.EXECUTING_CUSTOM_TOOL_PARAM);
			if (bundle.containsKey(MapToolBase.TOOL_CLASS)) {
				try {
					@SuppressWarnings("rawtypes")
					Class toolClass = Class.forName(bundle.getString(MapToolBase.TOOL_CLASS));
					@SuppressWarnings("unchecked")
					Constructor<CustomMapTool> constructor = toolClass.getConstructor(Bundle.class);
					CustomMapTool retainedTool = constructor.newInstance(bundle);
					executeCustomTool(retainedTool);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("No such class: " + bundle.getString(MapToolBase.TOOL_CLASS));
				} catch (ClassCastException e) {
					// should not happen
					Log.e(TAG, "Saved tool is not a custom tool");
				} catch (InvocationTargetException e) {
					throw new IllegalStateException("Cannot call tool constructor: " + e.getMessage());
				} catch (NoSuchMethodException e) {
					throw new IllegalStateException("Tool " + bundle.getString(MapToolBase.TOOL_CLASS)
							+ " has no Bundle constructor: " + e.getMessage());
				} catch (InstantiationException e) {
					throw new IllegalStateException("Cannot instantiate tool " + bundle.getString(MapToolBase.TOOL_CLASS)
							+ ": " + e.getMessage());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("Cannot access tool constructor for "
							+ bundle.getString(MapToolBase.TOOL_CLASS) + ": " + e.getMessage());
				}
			} else {
				throw new IllegalStateException("Retained tool has no class info");
			}
		}
	}

	public boolean executeNavigationTools(NavigationMapTool[] tools) {
		if (tools == null) {
			throw new IllegalArgumentException("Tools cannot be a null value!");
		} else if (tools.length == 0) {
			return false;
		}
		return executeNavigationToolsArray(tools);
	}

	public boolean isToolTypeEnabled(MapToolType toolType) {
		toolsLock.lock();
		try {
			// A custom tool can veto any navigation tool type. With no navigation tool running,
			// every type the custom tool allows is enabled.
			if (executingCustomTool != null && !executingCustomTool.isNavigationToolAllowed(toolType)) {
				return false;
			}
			if (executingNavigationTool == null || executingNavigationTool.isNavigationToolAllowed(toolType)) {
				return true;
			} else {
				return false;
			}
		} finally {
			toolsLock.unlock();
		}
	}

	private boolean executeNavigationToolsArray(NavigationMapTool[] tools) {
		if (recycled)
			return false;
		toolsLock.lock();
		try {
			// check if map tools can be executed
			for (NavigationMapTool tool : tools) {
				// Every tool is checked before anything changes. One refused tool rejects the
				// whole array and keeps the current queue and tool.
				if (executingCustomTool != null && !executingCustomTool.isNavigationToolAllowed(tool.getToolType())) {
					Log.w(TAG, String.format("Navigation tool (%s) execution is not allowed while custom tool (%s) is executing.",
							tool.getClass().getSimpleName(), executingCustomTool.getClass().getSimpleName()));
					return false;
				}
				if (executingNavigationTool != null && !executingNavigationTool.isNavigationToolAllowed(tool.getToolType())) {
					Log.w(TAG, String.format("Navigation tool (%s) execution is not allowed while navigation tool (%s) is executing.",
							tool.getClass().getSimpleName(), executingNavigationTool.getClass().getSimpleName()));
					return false;
				}
			}
			// A new request discards the whole previous queue. The dropped tools are recycled
			// without ever being executed.
			removeAllToolsToExecute();
			int toolCount = tools.length;
			// Walking backwards and inserting at the front keeps the array order: [A, B, C]
			// becomes the queue A, B, C, and A runs first.
			for (int i = toolCount - 1; i >= 0; i--) {
				if (recycled)
					return false;
				NavigationMapTool tool = tools[i];
				toolsToExecute.add(0, tool);
			}
			if (executingNavigationTool != null) {
				NavigationMapTool oldTool = executingNavigationTool;
				executingNavigationTool = null;
				// The listener is removed before finish so this finish does not start the next
				// queued tool. The release is done here instead.
				oldTool.setOnStatusChangeListener(null);
				oldTool.finish();
				releaseExecutingNavigationTool(oldTool);
			}
		} finally {
			toolsLock.unlock();
		}
		return executeFirstTool();
	}

	private boolean executeFirstTool() {
		NavigationMapTool tool;
		toolsLock.lock();
		try {
			// Invariant: a new navigation tool starts only after the previous one has been
			// cleared, and every caller nulls executingNavigationTool first.
			if (executingNavigationTool != null) {
				throw new IllegalStateException(String.format("Navigation tool is still executing: %s",
						executingNavigationTool.getClass().getSimpleName()));
			}
			tool = popFirstTool();
			if (tool == null) {
				return false;
			}
			executingNavigationTool = tool;
		} finally {
			toolsLock.unlock();
		}
		// Tasks paused here are resumed in releaseExecutingNavigationTool when this tool finishes
		// or is replaced.
		if (tool.shouldPauseTasksBeforeExecution()) { // checking if those
														// tasks should be paused
														// before tool execution
			mapComponent.pauseTasksFromQueue(); // pausing group of tasks
		}
		int pan = MapToolType.PAN.flag;
		int scrollTouch = MapToolType.SCROLL_TOUCH.flag;
		// Pan and touch-scroll tools turn off location tracking, but only while localization is
		// on.
		if (tool.getToolType().isFlagInMask(pan | scrollTouch) && mapComponent.getGpsComponent().isLocalizationEnabled()) {
			// disable tracking location (auto panning)
			mapComponent.getGpsComponent().setTrackingEnabled(false);
		}
		// The listener is set before execute, so a tool that finishes inside execute still
		// advances the queue.
		tool.setOnStatusChangeListener(navigationToolStatusChangeListener);
		tool.execute(mapComponent);
		return true;
	}

	private NavigationMapTool popFirstTool() {
		toolsLock.lock();
		try {
			if (toolsToExecute.size() == 0) {
				return null;
			}
			return toolsToExecute.remove(0);
		} finally {
			toolsLock.unlock();
		}
	}

	private void removeAllToolsToExecute() {
		toolsLock.lock();
		try {
			for (int i = toolsToExecute.size() - 1; i >= 0; i--) {
				// Queued tools are recycled rather than finished, so their status listeners never
				// fire.
				MapTool tool = toolsToExecute.remove(i);
				tool.recycle();
			}
		} finally {
			toolsLock.unlock();
		}
	}

	/**
	 * Propagate onTouchEvent events to active custom tool if it implements OnTouchListener interface and active navigationTool.
	 * 
	 * @return a boolean - a logical OR value from custom tool and map tool, if custom tool does not exists then a value from map
	 *         tool
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (recycled)
			return false;
		boolean result = false;
		toolsLock.lock();
		try {
			// Both tools receive every event even when the first one consumes it, and their
			// results are ORed.
			if (executingCustomTool != null && executingCustomTool instanceof View.OnTouchListener) {
				result = ((View.OnTouchListener) executingCustomTool).onTouch(v, event);
			}
			if (executingNavigationTool != null && executingNavigationTool instanceof View.OnTouchListener) {
				result |= ((View.OnTouchListener) executingNavigationTool).onTouch(v, event);
			}
		} finally {
			toolsLock.unlock();
		}
		return result;
	}

	/**
	 * Immediately before the tool releasing - reactivate suspended tasks
	 * 
	 * @param navigationTool
	 */
	private void releaseExecutingNavigationTool(NavigationMapTool navigationTool) {
		// reactivate suspended tasks
		mapComponent.resumeTasksFromQueue();
		mapComponent.invalidateMapView();

	}

	/**
	 * Detach the tool to avoid memory leaks.
	 * 
	 * @param tool
	 */
	private void removeMapToolHandling(MapTool tool) {
		tool.setOnStatusChangeListener(null);
	}

}
