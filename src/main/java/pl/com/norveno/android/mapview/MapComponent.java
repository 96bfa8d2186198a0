/*
 * Keeps one map state per process: the view settings, the main tile provider and an off-screen
 * bitmap buffer into which cached tiles are composited before views copy them out. setMapView
 * builds MapViewSettings from the view size and dpi and sizes the buffer, and startMap then
 * rebuilds the settings for a projection, replaces the tile provider, starts the sub-components
 * and applies an initial extent. Navigation methods change the settings and set
 * mapBufferNeedsRefresh, and drawMapOnMapView repaints the buffer while that flag is set. Tiles
 * missing from the cache are requested and later reported through providerCallbackHandler, which
 * sets the flag again and asks the view to invalidate. mapBufferLock guards the buffer bitmap, and
 * setMapView must run before initializeMainTileProvider or startMap, which otherwise throw.
 */
package pl.com.norveno.android.mapview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.geo.LayerUtils;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.content.StartableComponentBase;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponentFactory;
import pl.com.norveno.android.mapview.components.MapViewComponentContainer;
import pl.com.norveno.android.mapview.maptools.SpiralTileComparator;
import pl.com.norveno.android.rangefinder.RangefinderComponent;
import pl.com.norveno.android.tileproviders.BaseTileProvider;
import pl.com.norveno.android.tileproviders.BitmapLruCache;
import pl.com.norveno.android.tileproviders.MainTileProvider;
import pl.com.norveno.android.tileproviders.TileProviderCallbackHandler;

public class MapComponent extends StartableComponentBase {

    /**
     * Action of the local broadcast sent by initiateOfflineMapCache; receivers must register for
     * exactly this action string.
     */
    public static final String CREATE_OFFLINE_MAP_ACTION = "createOfflineMap";
    static final boolean DEBUG = false;
    private static final int MAP_BACK_COLOR = Color.WHITE;

	static final String TAG = MapComponent.class.getSimpleName();

    /**
     * Set once by initInstance; getInstance returns null until then.
     */
    private static MapComponent instance = null;
	/**
	 * Kept so it can also be applied to a provider created later by initializeMainTileProvider,
	 * not only to the current one.
	 */
	private BaseTileProvider.OnTimeoutListener onTimeoutListener;
	/**
	 * Receives the SRID passed to refreshViews.
	 */
	public interface OnMapChangeListener {
		void onMapChange(int currentMapCrs);
	}

	/**
	 * Notified from setMapView only when its raiseOnMapViewChange argument is true; the view
	 * passed may be null when the view is being detached.
	 */
	public interface OnMapViewChangeListener {
		void onMapViewChange(MapViewBase mapView);
	}

	/**
	 * A MapViewSettings object that store basic information about screen view.
	 */
	private MapViewSettings mapViewSettings = null;
	/**
	 * A interface which notify the object about requests concerning the given
	 * MapViewBase object.
	 */
	private MapComponentCallbackEvent mapCallbackEvent = null;
	/**
	 * Is the object recycled.
	 */
	private boolean recycled = false;
	/**
	 * A Bitmap where map is drawn on.
	 */
	private Bitmap mapBufferBmp = null;
	/**
	 * Flag forcing to recreate map on bitmap.
	 */
	private boolean mapBufferNeedsRefresh = false;
	/**
	 * Lock guarding access to the map buffer bitmap.
	 */
	private final ReentrantLock mapBufferLock = new ReentrantLock();
	/**
	 * Runnables deferred by runOnInitializedMap until settings and a provider exist; they run only
	 * when runPendingTasks is called, always under pendingTasksLock.
	 */
	private final List<Runnable> pendingTasks = new ArrayList<Runnable>();
	private final Object pendingTasksLock = new Object();

	/**
	 * Runs for every provider message while not recycled; the callback field is copied to a local
	 * first so a concurrent setMapView cannot swap it between the null check and the calls.
	 */
	private TileProviderCallbackHandler providerCallbackHandler = new TileProviderCallbackHandler() {
		@Override
		public void handleMessage(String layerNames, int messageType, TileUrl tileUrl) {
			if (!recycled) {
				// Set for every message type, including unhandled ones, so the next
				// drawMapOnMapView recomposes the buffer from the cache.
				mapBufferNeedsRefresh = true;
				final MapComponentCallbackEvent callback = mapCallbackEvent;
				if (callback != null) switch (messageType) {
                    // The queue has emptied: redraw the view and hide the progress indicator.
                    case What.LAST_TASK_REMOVED:
                        callback.onMapInvalidateNeeded();
                        callback.onMapProgressUpdate(false);
                        break;
                    case What.NEW_TASK_ADDED:
                        callback.onMapProgressUpdate(true);
                        break;
                    case What.TILE_UPDATED_IN_CACHE:
                        callback.onMapInvalidateNeeded();
                        break;
                    default:
                        break;

                }
			}
		}

	};

	private final Context appContext;
    private MainTileProvider mainTileProvider;
	private boolean offlineMode;
    private final Paint mapBackFillPaint;
    /**
     * Scratch value overwritten for each tile inside drawMapOnBitmapUnlocked.
     */
    private Point tilePositionOnScreen;
    private final MapViewComponentContainer mapViewComponents;
    private final ArrayList<OnMapChangeListener> onMapChangeListeners;
    private final ArrayList<OnMapViewChangeListener> onMapViewChangeListeners;
    private final SelectionLayerManager selectionLayerManager;
    private final SpiralTileComparator spiralTileComparator;
    private final GpsMapComponent gpsComponent;
    private final RangefinderComponent rangefinderComponent;
    private final GotoObjectMapComponent gotoPointComponent;
    private final LocalBroadcastManager localBroadcastManager;


    /**
     * Offline mode is read from AppProperties, which setOfflineMode writes back. The goto-point
     * component is added both to the view component container and to the startable components, so
     * it takes part in both.
     */
    private MapComponent(Context context) {
		appContext = context;
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        mainTileProvider = null;
		offlineMode = AppProperties.getInstance().getOfflineMode();

		mapBackFillPaint = new Paint();
		mapBackFillPaint.setStyle(Paint.Style.FILL);
		mapBackFillPaint.setColor(MAP_BACK_COLOR);

		tilePositionOnScreen = new Point();

		mapViewComponents = new MapViewComponentContainer();
		onMapChangeListeners = new ArrayList<OnMapChangeListener>();
		onMapViewChangeListeners = new ArrayList<OnMapViewChangeListener>();
		selectionLayerManager = new SelectionLayerManager();
		spiralTileComparator = new SpiralTileComparator();

		gpsComponent = new GpsMapComponent(this);
		addStartableComponent(gpsComponent);

		rangefinderComponent = new RangefinderComponent(context);
		addStartableComponent(rangefinderComponent);

		gotoPointComponent = GotoObjectMapComponentFactory.getInstancel().create(this);
		mapViewComponents.addComponent(gotoPointComponent);
		addStartableComponent(gotoPointComponent);
	}

    public LocalBroadcastManager getLocalBroadcastManager() {
        return localBroadcastManager;
    }

	/**
	 * Applied at once if a provider exists; otherwise initializeMainTileProvider applies the
	 * stored listener to the provider it creates.
	 */
	public void setOnTimeoutListener(BaseTileProvider.OnTimeoutListener listener) {
		onTimeoutListener = listener;
		if (mainTileProvider != null) {
			mainTileProvider.setOnTimeoutListener(onTimeoutListener);
		}

	}

    public RangefinderComponent getRangefinderComponent() {
        return rangefinderComponent;
    }

    /**
     * Tasks run in insertion order and each is removed only after it returns, so if one throws, it
     * and all later tasks stay queued. The lock keeps runOnInitializedMap from adding while the
     * list is being iterated.
     */
    public void runPendingTasks() {
		synchronized (pendingTasksLock) {
			Iterator<Runnable> iterator = pendingTasks.iterator();
			while (iterator.hasNext()) {
				Runnable task = iterator.next();
				task.run();
				iterator.remove();
			}
		}
	}

	/**
	 * Runs the task on the caller's thread when settings and a provider exist, otherwise queues
	 * it; the check and the enqueue happen under the same lock used by runPendingTasks.
	 */
	public void runOnInitializedMap(Runnable runnable) {
		synchronized (pendingTasksLock) {
			if (isInitialized() && mainTileProvider != null) {
				runnable.run();
			} else {
				pendingTasks.add(runnable);
			}
		}
	}

	/**
	 * Preconditions: setMapView has produced settings and AMLDatabase is initialized, otherwise
	 * IllegalStateException. The new provider receives the current offline mode and timeout
	 * listener before it is published in the field.
	 */
	public void initializeMainTileProvider(MetaDatabaseHelper dbHelper, int sridForTileUrls) {
		if (mapViewSettings == null)
			throw new IllegalStateException("MapViewSettings were not initialized.");

		if (AMLDatabase.getInstance() == null)
			throw new IllegalStateException("AMLDatabase should have been initialized by now");

		MainTileProvider oldProvider = this.mainTileProvider;

		if (isInitialized()) {
			mainTileProvider = new MainTileProvider(
					appContext, dbHelper,
					selectionLayerManager,
                    1, 2,
					1, TimeUnit.MILLISECONDS ,
					mapViewSettings, providerCallbackHandler);
			mainTileProvider.setOfflineMode(offlineMode);
			if (onTimeoutListener != null) {
				mainTileProvider.setOnTimeoutListener(onTimeoutListener);
			}
		}

		// The old provider is recycled only after the field points at its replacement, so the
		// field never refers to a recycled provider.
		if (oldProvider != null) { //there was a tile provider instance before
			oldProvider.recycle();
		}
	}

	/**
	 * Synchronized on the class like initInstance, so a caller sees the instance once it has been
	 * created.
	 */
	public synchronized static MapComponent getInstance() {
		return instance;
	}

	/**
	 * A second call throws IllegalStateException; the given context is kept as appContext for the
	 * singleton's whole lifetime.
	 */
	public synchronized static void initInstance(Context context) {
		if (instance != null) {
			throw new IllegalStateException(
					"Map component cannot be initialized twice.");
		}
		instance = new MapComponent(context);
	}

	
	public Context getAppContext() {
		return appContext;
	}

	public GpsMapComponent getGpsComponent() {
		return gpsComponent;
	}

	public GotoObjectMapComponent getGotoPointComponent() {
		return gotoPointComponent;
	}

	public MapViewComponentContainer getMapViewComponents() {
		return mapViewComponents;
	}

	/**
	 * Leaves the buffer alone and only broadcasts "mapView:refreshView" locally; the return value
	 * is always true.
	 */
	public boolean invalidateMapView() {
		Intent intent = new Intent("mapView:refreshView");
		localBroadcastManager.sendBroadcast(intent);
		return true;
	}

	/**
	 * Pauses the queue first and then cancels its tasks; this method does not resume it,
	 * resumeTasksFromQueue does.
	 */
	public void cancelTasksFromQueue() {
		if (mainTileProvider != null) {
			mainTileProvider.pauseQueue();
			mainTileProvider.cancelTasks();
		}
	}

	public SelectionLayerManager getSelectionLayerManager() {
		return selectionLayerManager;
	}

	public MainTileProvider getMainTileProvider() {
		return mainTileProvider;
	}

	/**
	 * True once setMapView has received a non-null view; setMapView with a null view makes this
	 * false again.
	 */
	public boolean isInitialized() {
		return mapViewSettings != null;
	}

	public void pauseTasksFromQueue() {
		if (mainTileProvider != null)
			mainTileProvider.pauseQueue();
	}
	
	public void resumeTasksFromQueue() {
		if (mainTileProvider != null)
			mainTileProvider.resumeQueue();
	}
	
	public boolean isOfflineMode() {
		return offlineMode;
	}

	/**
	 * Does nothing if the value is unchanged. Otherwise it persists the value, pushes it to the
	 * provider, clears the tile caches with the redraw flag set, and asks the view to invalidate.
	 */
	public void setOfflineMode(boolean offlineMode) {
		if (this.offlineMode != offlineMode) {
			this.offlineMode = offlineMode;
			AppProperties.getInstance().setOfflineMode(offlineMode);
			if (mainTileProvider != null) {
				mainTileProvider.setOfflineMode(this.offlineMode);
			}
			clearMemoryCache(true);
			if (mapCallbackEvent != null) {
				mapCallbackEvent.onMapInvalidateNeeded();
			}
		}
	}

	/**
	 * The lock is released while the rectangles are computed and re-acquired for the draw, so the
	 * buffer may be replaced or nulled in between, which is why it is checked for null again
	 * before drawing.
	 */
	public void drawMapBufferOnCanvas(final Canvas canvas, Rect sourceRect,
									  Rect destRect, Paint filterPaint) {
		mapBufferLock.lock();
		if (mapBufferBmp == null) {
			Log.w(TAG, "drawMapBufferOnCanvas(...): mapBufferBmp==null");
			mapBufferLock.unlock();
			return;
		}
		int bitmapWidth = mapBufferBmp.getWidth();
		int bitmapHeight = mapBufferBmp.getHeight();
		mapBufferLock.unlock();
		
		// When the requested source area reaches past the buffer, the whole destination is painted
		// with background and only the overlapping part is drawn into a proportionally shrunk
		// destination.
		if(sourceRect.left<0 || sourceRect.right>bitmapWidth
				|| sourceRect.top<0 || sourceRect.bottom>bitmapHeight){
			// fill empty space by background 
			canvas.drawRect(destRect, mapBackFillPaint);
			// Example: source left -50, right 150 (width 200), bitmap width 300, dest 0..400. The
			// new dest left is 0 + 1 - (int)(400 * -50 / 200) = 101 and the right stays 400, so
			// source 0..150 is drawn into 101..400.
			Rect clampedSourceRect = new Rect(
					Math.max(sourceRect.left,0),
					Math.max(sourceRect.top,0),
					Math.min(sourceRect.right,bitmapWidth),
					Math.min(sourceRect.bottom,bitmapHeight)
					);
			// destRect is calculated from simple proportion
			destRect = new Rect(
					(sourceRect.left>=0) ?
							destRect.left :
							destRect.left + 1 - (int)(destRect.width()*(sourceRect.left/(double)sourceRect.width())),
					(sourceRect.top>=0) ?
							destRect.top :
							destRect.top + 1 - (int)(destRect.height()*(sourceRect.top/(double)sourceRect.height())),
					(sourceRect.right<=bitmapWidth) ?
							destRect.right :
							destRect.right + 1 - (int)(destRect.width()*((sourceRect.right-bitmapWidth)/(double)sourceRect.width())),
					(sourceRect.bottom<=bitmapHeight) ?
							destRect.bottom :
							destRect.bottom + 1 - (int)(destRect.height()*((sourceRect.bottom-bitmapHeight)/(double)sourceRect.height()))
					);
			sourceRect = clampedSourceRect;
		}
		
		mapBufferLock.lock();
		if (mapBufferBmp != null)
			canvas.drawBitmap(mapBufferBmp, sourceRect, destRect, filterPaint);
		mapBufferLock.unlock();
	}

	/**
	 * Draw map on given bitmap (assume that lock is already set (acquired))
	 * @param bmp where output will be drawn
	 * @param clearBackground (optional) clear background
	 */
	private void drawMapOnBitmapUnlocked(Bitmap bmp,
                                         TemporalMapLayerCollection temporalMapLayers,
										 boolean memCacheOnly, boolean clearBackground) {

		// Does nothing without a provider or initialized settings. Every visible tile found in the
		// cache is drawn at its screen position, misses are collected, and after the loop the
		// temporal layers are drawn over the tiles.
		if (mainTileProvider != null && mapViewSettings.isInitialized()) {

			Canvas canvas = new Canvas(bmp);

            if(clearBackground) {
                drawBackgroundOnCanvas(canvas);
            }

            MapPoint mapPoint = mapViewSettings.getMapCenter();
			List<TileUrl> tmpTileUrls = mapViewSettings.calculateTileUrlsForExtentAndScale(
					mapViewSettings.getMapExtent(), mapViewSettings.getScaleIndex());
			TileUrl centerTileUrl = mapViewSettings.getCenterTile();
			spiralTileComparator.setCenter(centerTileUrl);
			// The half-size initial capacity only presizes the list; it grows past it if more
			// tiles miss.
			List<TileUrl> nonCachedTilesUrls = new ArrayList<TileUrl>(
					(int) (tmpTileUrls.size() * 0.5));

			for (TileUrl tileUrl : tmpTileUrls) {
				// Tile screen positions are computed relative to the current map center, so the
				// buffer always matches the settings at draw time.
				tilePositionOnScreen = mapViewSettings.screenCoordsOfTile(
						tileUrl.getTileX(), tileUrl.getTileY(),
						mapPoint.x, mapPoint.y);
				if (mainTileProvider != null) {
					if (!mainTileProvider.drawFromCache(canvas, tileUrl,
							tilePositionOnScreen.x, tilePositionOnScreen.y)) {
						nonCachedTilesUrls.add(tileUrl);
					}
				} else {
					return;
				}
			}
			// The comparator was centered on the center tile above, so tiles nearest the view
			// center are requested first.
			Collections.sort(nonCachedTilesUrls, spiralTileComparator);
			
			// Tiles arrive later through providerCallbackHandler, which flags the buffer for the
			// next repaint.
			mainTileProvider.requestMissingTiles(nonCachedTilesUrls);
			
			temporalMapLayers.draw(canvas, mapViewSettings);
		}
	}

	/**
	 * Drops the reference without recycling the bitmap; the flag makes the next buffer be composed
	 * from scratch.
	 */
	private void setEmptyBufferBmp() {
		mapBufferLock.lock();
		mapBufferBmp = null;
		mapBufferNeedsRefresh = true;
		mapBufferLock.unlock();
	}

	/**
	 * A new bitmap is allocated only when the size differs; the old one is recycled and the
	 * provider's main cache cleared first. The refresh flag is set whether or not a new bitmap was
	 * made.
	 */
	private void setMapBufferBmp(int width, int height) {
		mapBufferLock.lock();
		try {
			if (mapBufferBmp == null
					|| width != mapBufferBmp.getWidth()
					|| height != mapBufferBmp.getHeight()) {
				if (mapBufferBmp != null) {
					mapBufferBmp.recycle();
					mapBufferBmp = null;
				}
				// clear main cache
				if (mainTileProvider != null)
					mainTileProvider.clearMainCache();
				// create new mapBufferBmp
				mapBufferBmp = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);				
			}
			mapBufferNeedsRefresh = true;
		} finally {
			mapBufferLock.unlock();
		}
	}

	public void drawBackgroundOnCanvas(Canvas canvas){
        canvas.drawColor(MAP_BACK_COLOR);
    }
	
    /**
     * Requires a non-null buffer; it blanks the old image so stale content at the previous
     * position or scale is not shown while tiles load.
     */
    private void drawBackgroundOnMapBuffer(){
        mapBufferLock.lock();
        try {
            Canvas canvas = new Canvas(mapBufferBmp);
            drawBackgroundOnCanvas(canvas);
            mapBufferNeedsRefresh = true;
        } finally {
            mapBufferLock.unlock();
        }
    }

	/**
	 * Under the lock the buffer is recomposed if stale. With memCacheOnly the flag stays set, so
	 * the next call recomposes again. Only the canvas clip region is then copied 1:1 from the
	 * buffer, which must exist.
	 */
	public void drawMapOnMapView(Canvas canvas, Paint filterPaint,
			TemporalMapLayerCollection temporalMapLayers,
            boolean memCacheOnly, boolean clearBackground) {
		mapBufferLock.lock();
		try {
			if (mapBufferNeedsRefresh) {
				drawMapOnBitmapUnlocked(mapBufferBmp, temporalMapLayers,
						memCacheOnly, clearBackground);
				if (!memCacheOnly) {
					mapBufferNeedsRefresh = false;
				}
			}
			canvas.getClipBounds(mapViewClipRect);
			
			canvas.drawBitmap(mapBufferBmp, mapViewClipRect, mapViewClipRect,filterPaint);
		}
		finally {
			mapBufferLock.unlock();
		}

	}
	
	/**
	 * Reused by drawMapOnMapView for the clip bounds, so no Rect is allocated per draw.
	 */
	private final Rect mapViewClipRect = new Rect();

	/**
	 * Replaces the buffer content with background plus the given bitmap under the matrix, then
	 * flags a full recomposition from tiles.
	 */
	public void drawBitmapOnMapBuffer(Bitmap bitmap, Matrix matrix) {
		mapBufferLock.lock();
		try {
			Canvas canvas = new Canvas(mapBufferBmp);
			drawBackgroundOnCanvas(canvas);
			canvas.drawBitmap(bitmap,matrix,null);
			mapBufferNeedsRefresh = true;			
		} finally {
			mapBufferLock.unlock();
		}
	}
	
	/**
	 * An optimized method that transform easel without redrawing tiles. 
	 * Clone mapBufferBmp bitmap and draw it back on the cleared buffer with the given transformation. 
	 */
	public void drawTransformed(Matrix matrix) {
		// The copy is taken first because the buffer is cleared to background before redrawing;
		// without it the source image would already be gone.
		mapBufferLock.lock();
		try {
			Bitmap tmpBmp= mapBufferBmp.copy(Bitmap.Config.ARGB_8888, false);
			if(tmpBmp!=null) {
				Canvas canvas = new Canvas(mapBufferBmp);
				drawBackgroundOnCanvas(canvas);
				canvas.drawBitmap(tmpBmp, matrix, null);
				mapBufferNeedsRefresh = true;
				tmpBmp.recycle();
			}
						
		} finally {
			mapBufferLock.unlock();
		}
		
	}

	/**
	 * Draws the buffer through the matrix straight onto the caller's canvas without changing the
	 * buffer or the refresh flag.
	 */
	public void drawTransformedOnCanvas(Canvas canvas, Matrix matrix,
			Paint paint) {
		mapBufferLock.lock();
		try {
			canvas.drawBitmap(mapBufferBmp, matrix, paint);
		} finally {
			mapBufferLock.unlock();
		}
	}

	/**
	 * Clears the provider caches and the shared BitmapLruCache; redraw only sets the refresh flag
	 * and does not invalidate the view.
	 */
	public void clearMemoryCache(boolean redraw) {
		if (mainTileProvider != null) {
			mainTileProvider.clearProvidersCache();
		}
		if (BitmapLruCache.getInstance() != null) {
			BitmapLruCache.getInstance().clear();
		}
		if (redraw)
			mapBufferNeedsRefresh = true;
	}

	/**
	 * The refresh flag is set only when a provider exists and force is true.
	 */
	public void clearMeasurementCache(boolean force) {
		if (mainTileProvider != null) {
			mainTileProvider.clearMeasurementCache();
			if (force)
				mapBufferNeedsRefresh = true;
		}
	}

	/**
	 * Notify the tile provider that layers were updated and clear caches
	 */
	public void updateMapLayers() {
		// Requires an existing provider, otherwise a NullPointerException is thrown; both caches
		// are cleared with the refresh flag set.
		mainTileProvider.layersUpdated();
		clearMeasurementCache(true);
		clearMemoryCache(true);		
	}

	/**
	 * Move and rescale map view to show requested extent. If estimatedScale
	 * is -1 the scale level is chosen from the extent, otherwise from the
	 * given scale value.
	 */
	public void setMapExtent(MapExtent extent, double estimatedScale
			) {
		if (extent == null) {
			throw new IllegalArgumentException(
					"Extent cannot be a null value.");
		}

		int scaleOrCloseLevel;
		// Only the exact value -1 selects the scale from the extent; any other value, including
		// other negatives, is treated as a scale value.
		if (estimatedScale == -1)
			scaleOrCloseLevel = mapViewSettings.getScaleIndexForExtent(extent);
		else
			scaleOrCloseLevel = mapViewSettings
					.getScaleIndexForScaleValue(estimatedScale);

        MapPoint newPoint = extent.getCenter();
        // When the center or scale actually changed, the buffer is blanked so the old image is not
        // shown at the wrong place while tiles load.
        if(mapViewSettings.setMapCenterAndScaleIndex(newPoint.x, newPoint.y, scaleOrCloseLevel)){
            drawBackgroundOnMapBuffer();
            mapBufferNeedsRefresh = true;
        }

			
		// The view is asked to invalidate even if nothing changed.
		if (mapCallbackEvent != null) {
			mapCallbackEvent.onMapInvalidateNeeded();
		}
	}

	/**
	 * Moves the center of map by given offset (in real world units).
	 * 
	 * @return true if successful, false if not (cannot move behind system's
	 *         limits)
	 */
	public boolean moveMap(double xRealOffset, double yRealOffset) {
		MapPoint currentCenter = mapViewSettings.getMapCenter();
		return centerMapTo(currentCenter.x + xRealOffset,
						currentCenter.y + yRealOffset);
	}

	/**
	 * Moves map's center by given offset (in pixels)
	 * 
	 * @return true is successful, false if not (cannot move behind system's
	 *         limits)
	 */
	public boolean moveMapOnScreen(int xScreenOffset, int yScreenOffset) {
		// The y offset is negated, so a positive screen y offset moves the center toward smaller
		// map y, while x keeps its sign.
		return moveMap(
				mapViewSettings.mapOffsetFromScreenOffset(xScreenOffset), 
				-mapViewSettings.mapOffsetFromScreenOffset(yScreenOffset));
	}
	
	public int getMaxScaleIndex() {
		return mapViewSettings.getMapReferenceSystem().getMaxScaleIndex();
	}

    public int getMinLevelToDrawScaleBar() {
        return mapViewSettings.getMapReferenceSystem().getMinScaleDrawing();
    }

    public int getScaleIndex() {
		return mapViewSettings.getScaleIndex();
	}

	/**
	 * Clamps into 0..max; for example, with max 18, a request of 25 becomes 18 and -3 becomes 0.
	 * Unlike setMapExtent, it only sets the refresh flag, and only on a real change.
	 */
	public void setScaleIndex(int scaleIndex) {
		if (scaleIndex < 0) {
			scaleIndex = 0;
		} else if (scaleIndex > mapViewSettings.getMapReferenceSystem()
				.getMaxScaleIndex()) {
			scaleIndex = mapViewSettings.getMapReferenceSystem()
					.getMaxScaleIndex();
		}
		if (mapViewSettings.getScaleIndex() != scaleIndex) {
			mapViewSettings.setScaleIndex(scaleIndex);
			mapBufferNeedsRefresh = true;
		}
	}
	
	/**
	 * 
	 * @return a {@link MapPoint} representing a center of a map view in 
	 * real-world coordinates 
	 */
	public MapPoint getMapCenter() {
		return mapViewSettings.getMapCenter();
	}
	
	/**
	 * Lets callers force or suppress the next buffer recomposition.
	 */
	public void setMapBufferNeedsRefresh(boolean value) {
		mapBufferNeedsRefresh = value;
	}

	/**
	 * Set the center of the map at given point in real-world coords
	 * @return boolean - true - apply([x,y]); false - you cannot move behind system limits.
	 */
	public boolean centerMapTo(double x, double y) {
		// The flag is set only when the settings accepted the new center; at the system limits the
		// map stays put and false is returned.
		boolean wasMoved = mapViewSettings.setMapCenter(x, y);
		if(wasMoved) {
			mapBufferNeedsRefresh = true;
		}
		return wasMoved;
	}
	
	/**
	 * Set the center of the map at given point in real-world coords
	 * @return boolean - true - apply([x,y]); false - you cannot move behind system limits.
	 */
	public boolean setMapCenter(MapPoint newCenter) {
		return centerMapTo(newCenter.x, newCenter.y);
	}

	/**
	 * Set the center of the map on given coordinates of the screen.
	 * @return boolean -  true - apply([x,y]); false - you cannot move behind system limits.
	 */
	public boolean setScreenCenter(int xOnScreen, int yOnScreen) {
		// Converts the screen point to map coordinates with the current settings, then centers
		// there.
		MapPoint point = mapViewSettings.mapCoordsFromScreenCoords(xOnScreen,
				yOnScreen);
		return setMapCenter(point);
	}

	public MapViewSettings getMapViewSettings() {
		return mapViewSettings;
	}

	/**
	 * Removes old layers, adds new ones NOTE does not delete cache! 
	 */
	public void reloadTopVectorLayers(MetaDatabaseHelper dbHelper) {
		// Requires an existing provider; caches are left untouched.
		mainTileProvider.reloadTopVectorLayers(dbHelper, selectionLayerManager);
	}

	public void initiateOfflineMapCache() {
		Intent intent = new Intent(CREATE_OFFLINE_MAP_ACTION);
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
	}
	
	public boolean isMainTileProviderInitialized() {
		return mainTileProvider != null;
	}

	/**
	 * Requires settings from setMapView. The settings are rebuilt for the projection's reference
	 * system first, so the new provider receives them. Queued tiles are cancelled and caches
	 * cleared without a redraw flag, the component is started once, and then the initial extent or
	 * the system's map extent is applied.
	 */
	public void startMap(final Context context
			, MetaDatabaseHelper dbHelper
			, MapExtent initalExtent, double initialEstimatedScale
			, int projectSrid) {
		if (mapViewSettings == null)
			throw new IllegalStateException("MapViewSettings were not initialized.");
		
		mapViewSettings = new MapViewSettings(
				mapViewSettings, 
				MapViewSettings.getMapReferenceSystem(projectSrid));
		cancelTasksFromQueue();
		clearMeasurementCache(false);
		clearMemoryCache(false);
		initializeMainTileProvider(dbHelper, projectSrid);
		if(!isStartedComponent()){
			startComponent(context);
		}
        MapExtent initialExtentToUse = initalExtent == null
                ? mapViewSettings.getMapReferenceSystem().getMapExtent()
                : initalExtent;
        setMapExtent(initialExtentToUse, initialEstimatedScale);
	}

	/**
	 * Notifies listeners with the given SRID, then broadcasts a view refresh.
	 */
	public void refreshViews(int sridForTileUrls) {
		raiseOnMapChange(sridForTileUrls);
		invalidateMapView();
		
	}

	public boolean setMapView(MapViewBase mapView,
			MapComponentCallbackEvent mapCallbackEvent, boolean raiseOnMapViewChange) {
		// Passing the same callback again returns false with no change, even if a different view
		// is given.
		if (this.mapCallbackEvent == mapCallbackEvent) {
            return false;
        }

        this.mapCallbackEvent = mapCallbackEvent;

        if (mapView != null) {

            float xdpi = mapView.getResources().getDisplayMetrics().xdpi;
            // Values between 0 and 1 are scaled by 1000; for example, 0.16 becomes 160.
            if (xdpi > 0 && xdpi < 1) {
                xdpi =  xdpi * 1000;
            }

            // The buffer is resized only when size or dpi changed; otherwise the existing buffer
            // and settings are kept.
            if(setMapViewParameters(
                    mapView.getWidth(),
                    mapView.getHeight(),
                    xdpi,
                    appContext.getResources().getDisplayMetrics())){
                setMapBufferBmp(
                        mapViewSettings.canvasWidth,
                        mapViewSettings.canvasHeight
                );
            }
        }
        else {
            // Detaching clears the settings, so isInitialized becomes false and methods that read
            // mapViewSettings must not be called until a view is set again.
            mapViewSettings = null;
            setEmptyBufferBmp();
        }



        if (raiseOnMapViewChange) {
            raiseOnMapViewChange(mapView);
        }

        return true;
	}

	/**
	 * Set basic parameters of view.
	 * @return {@code true} if any parameter changed
	 */
	private boolean setMapViewParameters(int canvasWidth, int canvasHeight, float xdpi,
			DisplayMetrics displayMetrics) {
		// The first call creates the settings; later calls build new ones from the old when size
		// or dpi differ (dpi compared exactly as float), otherwise they return false.
		if (mapViewSettings == null) {
			mapViewSettings = new MapViewSettings(xdpi, displayMetrics, canvasWidth, canvasHeight);
		}
		else if(mapViewSettings.canvasHeight != canvasHeight
				|| mapViewSettings.canvasWidth != canvasWidth
				|| mapViewSettings.xdpi != xdpi) {
			mapViewSettings = new MapViewSettings(
					mapViewSettings, 
					xdpi, displayMetrics, 
					canvasWidth, canvasHeight
					);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Iterates the live list, so listeners must not register or unregister from inside the
	 * callback.
	 */
	private void raiseOnMapChange(int sridForTileUrls) {
		for(OnMapChangeListener listener : onMapChangeListeners){
			listener.onMapChange(sridForTileUrls);
		}
	}
	
	private void raiseOnMapViewChange(MapViewBase mapView) {
		for(OnMapViewChangeListener listener : onMapViewChangeListeners){
			listener.onMapViewChange(mapView);
		}
	}

	/**
	 * Duplicates are allowed and are notified once per registration; unregistering removes one
	 * occurrence.
	 */
	public void registerOnMapChangeListener(OnMapChangeListener listener) {
		onMapChangeListeners.add(listener);
	}

	public void registerOnMapViewChangeListener(OnMapViewChangeListener listener) {
		onMapViewChangeListeners.add(listener);
	}

	public void unregisterOnMapChangeListener(OnMapChangeListener listener) {
		onMapChangeListeners.remove(listener);
	}

	public void unregisterOnMapViewChangeListener(OnMapViewChangeListener listener) {
		onMapViewChangeListeners.remove(listener);
	}




    /**
     * Moves and scales the map to the requested extent. The scale level is
     * estimated from the requested extent. Throws if the extent lies outside
     * the full extent of the map reference system.
     *
     * @param extent the destination extent to show (in real-world coordinates)
     * @return false if the map is not initialized
     */
	public boolean zoomToExtent(MapExtent extent) throws InvalidExtentException {
		if(!isInitialized()) {
			return false;
		}
		// The containment check is skipped when there is no reference system; otherwise an extent
		// outside the full extent throws InvalidExtentException.
		if(mapViewSettings.getMapReferenceSystem() != null
                && !MapExtent.contains(mapViewSettings.getMapReferenceSystem().getFullExtent(), extent)) {
			throw new InvalidExtentException(extent);
		}
		// -1 makes setMapExtent pick the scale index from the extent itself.
		setMapExtent(extent, -1);
		if(mapCallbackEvent != null) {
			mapCallbackEvent.onMapInvalidateNeeded();
		}
		return true;
	}

	public boolean zoomToFullExtent(MetaDatabaseHelper dbHelper)
			throws InvalidExtentException, SQLException {
		if(!isInitialized()) {
			return false;
		}
		MapExtent extent;
		// With the MLAS configuration, the forest data extent is used, falling back to the
		// system's map extent. Otherwise the database's map data extent is used, falling back to
		// the full extent when it is null or zero. zoomToExtent may still throw if the data extent
		// lies outside the full extent.
		InitConfigType config = InitConfigType.getCurrentConfig(appContext);
		if(InitConfigType.TYPE_MLAS.equals(config))
		{
			extent = LayerUtils.getForestDataExtent();
			if(extent == null)
			{
				extent = getMapViewSettings().getMapReferenceSystem().getMapExtent();
			}
		}
		else
		{
			extent = LayerUtils.getMapDataExtent(dbHelper);
			if(extent == null || extent.isEqualZero()) {
				extent = getMapViewSettings().getMapReferenceSystem().getFullExtent();
			}
		}
		return zoomToExtent(extent);
	}



}
