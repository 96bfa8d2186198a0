/*
 * Composites map tiles from several layer sub providers into one shared bitmap cache. The
 * constructor builds the sub providers for the selected map and keeps them in tileProviders, whose
 * order is the drawing order. requestMissingTiles records each new tile in this provider's task
 * set and forwards it to every sub provider. When a sub provider calls back through
 * tileFromProvidersHandle with a tile, a MainWorkerTask stacks each provider's layer bitmap onto a
 * white tile and stores it with a completeness status, and drawFromCache later paints it.
 * providerLock guards the sub provider list and bitmapCacheLock guards the cache.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.BitmapLruCache.CachedBitmap;
import pl.com.norveno.android.tileproviders.TileProviderCallbackHandler.What;

public class MainTileProvider extends BaseTileProvider {

    static final String TAG = MainTileProvider.class.getSimpleName();
    static final boolean DEBUG = false;
    /**
     * Capacity of this provider's own work queue; with the oldest-discarding policy, a task
     * offered to a full queue pushes out the oldest queued one.
     */
    private static final int WORK_QUEUE_CAPACITY = 300;

    private ARSProvider arsProvider;
    private WMSProvider wmsProvider;
    private TopLayerVectorProvider topLayerVectorProvider;

    /**
     * The write lock is taken only to change tileProviders (reload, recycle); the composite loop,
     * task counting and request forwarding hold the read lock, so they never see a provider half
     * swapped.
     */
    private final ReentrantReadWriteLock providerLock = new ReentrantReadWriteLock();
    /**
     * The read lock is held while a cached bitmap is drawn, and the write lock while the worker
     * swaps or inserts a composite or clearMainCache empties the cache.
     */
    private final ReentrantReadWriteLock bitmapCacheLock = new ReentrantReadWriteLock();

    /**
     * Callback given to every sub provider; it drives composition and end-of-work signalling for
     * this provider.
     */
    private TileProviderCallbackHandler tileFromProvidersHandle = new TileProviderCallbackHandler() {

        @Override
        public void handleMessage(String type, int what, TileUrl tileUrl) {
            // Callbacks arriving after recycle are ignored, so no new task is started on a
            // recycled provider.
            if (!isRecycled()) {
                // getAllTasksSize counts this provider's tasks plus every sub provider's tasks, so
                // LAST_TASK_REMOVED is forwarded only when all queues are drained.
                if (what == What.LAST_TASK_REMOVED
                    && getAllTasksSize() == 0) {
                    sendCallbackEmptyMessage(What.LAST_TASK_REMOVED);
                }

                // A callback carrying a tile means a sub provider has something for it, so a fresh
                // composite of that tile is executed on this provider.
                if (tileUrl != null) {
                    MainTileProvider.this.execute(new MainWorkerTask(tileUrl));
                }
            }
        }
    };
    /**
     * Read once from AppProperties at construction and final, so later changes of the selected map
     * or CRS are not seen by this instance.
     */
    protected final int currentMapId;
    protected final int currentMapCrs;

    private BitmapLruCache bitmapCacheInstance;
    /**
     * Sub providers in drawing order: in MainWorkerTask each later entry is drawn over the earlier
     * ones.
     */
    private ArrayList<BaseTileProvider> tileProviders;

    /**
     * Prepare to start of MAin Provider.
     * In this process the sub providers are created.
     * A sub providers are not included in job to recycle and pause/resume.
     * The MainProvider calls the recycle method in subProviders.
     *
     * @param context
     * @param dbHelper
     * @param selectionLayerManager
     * @param corePoolSize
     * @param maximumPoolSize
     * @param keepAliveTime
     * @param unit
     * @param mapViewSettings
     * @param callbackHandler
     */
    public MainTileProvider(Context context, MetaDatabaseHelper dbHelper, SelectionLayerManager selectionLayerManager,
                            int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                            MapViewSettings mapViewSettings, TileProviderCallbackHandler callbackHandler) {
        super(context, corePoolSize, maximumPoolSize, keepAliveTime, unit,
                new ArrayBlockingQueue<>(WORK_QUEUE_CAPACITY), new DiscardOldestPolicy(), mapViewSettings, callbackHandler, 0);

        this.bitmapCacheInstance = BitmapLruCache.getInstance();

        currentMapId = AppProperties.getInstance().getSelectedMapId();
        currentMapCrs = AppProperties.getInstance().getSelectedMapCrs();
        tileProviders = new ArrayList<>();

        final Resources resources = context.getResources();
        final int bitmapCacheMemoryClassPercent = resources.getInteger(R.integer.aml_layer_bmp_cache_memory_class_percent);
        // Byte budget for each sub provider's layer cache, taken as a percentage of the device
        // memory class from a resource integer; every sub provider gets the same budget.
        final int LAYER_BITMAP_CACHE_SIZE_IN_BYTES = DeviceMemoryClass.getInstance().getPercentageCacheSize(bitmapCacheMemoryClassPercent);

        // The cache is a process-wide singleton, so composites left by an earlier provider,
        // possibly for another map, are dropped before new ones are made.
        bitmapCacheInstance.clear();

        // Each of the first five sub providers gets this many core and maximum threads: 2 when the
        // memory class exceeds 100 (for example 128), otherwise 1.
        int threadCountForDevice = getThreadCountForDevice();

        // Kept so the WMTS check below can tell whether a TMS provider was created.
        TMSProvider tmsProvider = null;
        if (TMSProvider.shouldBeInstantiated(dbHelper, currentMapId)) {
            tmsProvider = new TMSProvider(appContext, dbHelper, threadCountForDevice, threadCountForDevice, 1,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(100), mapViewSettings,
                    new DiscardOldestPolicy(), tileFromProvidersHandle, currentMapId, LAYER_BITMAP_CACHE_SIZE_IN_BYTES);
            tileProviders.add(tmsProvider);
        }

        if (WMTSProvider.shouldBeInstantiated(dbHelper, currentMapId)) {
            // TMS and WMTS exclude each other; when both qualify, TMS is kept and WMTS is only
            // logged.
            if (tmsProvider != null) {
                Log.e(tag, "WMTS and TMS providers cannot be running at the same time. WMTS provider not started");
            } else {
                WMTSProvider wmtsProvider = new WMTSProvider(appContext, dbHelper, threadCountForDevice, threadCountForDevice, 1, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(100), mapViewSettings,
                        new DiscardOldestPolicy(), tileFromProvidersHandle, currentMapId, LAYER_BITMAP_CACHE_SIZE_IN_BYTES);
                tileProviders.add(wmtsProvider);
            }
        }

        if (RasterProvider.shouldBeInstantiated(dbHelper, currentMapId)) {
            // A raster provider whose constructor throws IllegalStateException is left out, and
            // the remaining layers still load.
            try {
                RasterProvider rasterProvider = new RasterProvider(appContext, dbHelper, threadCountForDevice, threadCountForDevice, 1, TimeUnit.MILLISECONDS,
                        new ArrayBlockingQueue<Runnable>(120),
                        new DiscardOldestPolicy(), mapViewSettings, tileFromProvidersHandle, currentMapId, currentMapCrs,
                        LAYER_BITMAP_CACHE_SIZE_IN_BYTES);

                tileProviders.add(rasterProvider);
            } catch(IllegalStateException e) {
                Log.e(tag, "Could not initialize RasterProvider, skipping");
            }
        }

        if (WMSProvider.shouldBeInstantiated(dbHelper, currentMapId)) {
            wmsProvider = new WMSProvider(appContext, dbHelper, threadCountForDevice, threadCountForDevice, 1, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(50),
                    mapViewSettings, new DiscardOldestPolicy(), tileFromProvidersHandle, currentMapId, LAYER_BITMAP_CACHE_SIZE_IN_BYTES);
            tileProviders.add(wmsProvider);
        }

        if (AMLProvider.shouldBeInstantiated(dbHelper, currentMapId)) {
            AMLProvider amlProvider = new AMLProvider(appContext, dbHelper, threadCountForDevice, threadCountForDevice, 1, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(45),
                    new DiscardOldestPolicy(), mapViewSettings,
                    tileFromProvidersHandle, currentMapId, LAYER_BITMAP_CACHE_SIZE_IN_BYTES);
            tileProviders.add(amlProvider);
        }
        // The top-layer vector provider is created for every map, with a single thread, and added
        // last so it is drawn over all other layers.
        topLayerVectorProvider = new TopLayerVectorProvider(appContext, dbHelper, selectionLayerManager, 1, 1, 1, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(45), new DiscardOldestPolicy(), currentMapId, mapViewSettings,
                tileFromProvidersHandle, LAYER_BITMAP_CACHE_SIZE_IN_BYTES);
        tileProviders.add(topLayerVectorProvider);
    }

    private int getThreadCountForDevice() {
        if (DeviceMemoryClass.getInstance().getMemoryClass() > 100) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Unlike the constructor, the replacement top-layer provider gets a StackWorkingQueue, so its
     * newest queued tile is rendered first.
     */
    private TopLayerVectorProvider prepareTopVectorProvider(MetaDatabaseHelper dbHelper, SelectionLayerManager selectionLayerManager, final int LAYER_BITMAP_CACHE_SIZE_IN_BYTES) {
        return new TopLayerVectorProvider(appContext, dbHelper, selectionLayerManager, 1, 1, 1, TimeUnit.MILLISECONDS, new StackWorkingQueue(45),
                new DiscardOldestPolicy(), currentMapId, mapViewSettings,
                tileFromProvidersHandle, LAYER_BITMAP_CACHE_SIZE_IN_BYTES);
    }

    /**
     * Replaces the top-layer vector provider with a fresh one built from the given helper and
     * selection manager.
     */
    public void reloadTopVectorLayers(MetaDatabaseHelper dbHelper, SelectionLayerManager selectionLayerManager) {
        final Resources resources = (appContext).getResources();
        final int bitmapCacheMemoryClassPercent = resources.getInteger(R.integer.aml_layer_bmp_cache_memory_class_percent);
        final int LAYER_BITMAP_CACHE_SIZE_IN_BYTES = DeviceMemoryClass.getInstance().getPercentageCacheSize(bitmapCacheMemoryClassPercent);

        // The write lock keeps composites from iterating the list while the old provider is
        // removed and recycled and the new one appended; appending keeps it the topmost layer.
        providerLock.writeLock().lock();
        try {
            this.tileProviders.remove(topLayerVectorProvider);
            topLayerVectorProvider.recycle();
            topLayerVectorProvider = prepareTopVectorProvider(dbHelper, selectionLayerManager, LAYER_BITMAP_CACHE_SIZE_IN_BYTES);
            tileProviders.add(topLayerVectorProvider);
        } finally {
            providerLock.writeLock().unlock();
        }
        // Clearing the main cache afterwards drops composites that still show the old top layer.
        bitmapCacheInstance.clear();
    }

    /**
     * Wait until the provider finished to draw tiles from previous map/layers config
     */
    public void layersUpdated() {

        // Queued main tasks and sub provider tasks are cancelled first, so the wait below only
        // covers composites already running.
        cancelTasks();

        // Polls every 100 ms until no composite is running; an interrupt is logged and the wait
        // goes on.
        while (this.getActiveCount() != 0) {
            try {
                Thread.sleep(100);

            } catch (InterruptedException e) {
                Log.e(tag, e.getMessage());
            }
        }

        providerLock.readLock().lock();
        // Each sub provider is paused while its task set and queue are emptied, then resumed.
        for (BaseTileProvider provider : tileProviders) {
            provider.pause();
            provider.clearTasks();
            provider.clearWorkQueue();
            provider.resume();
        }
        providerLock.readLock().unlock();

        // Own task set and queue are cleared last, under the same synchronization lock that
        // requestMissingTiles holds while adding tasks.
        synchronized (getSynchronizationLock()) {
            this.clearTasks();
            this.clearWorkQueue();
        }

    }

    /**
     * Only the WMS sub provider takes a timeout listener; without one the call does nothing.
     */
    public void setOnTimeoutListener(OnTimeoutListener onTimeoutListener) {
        if (wmsProvider != null) {
            wmsProvider.setOnTimeoutListener(onTimeoutListener);
        }
    }

    /**
     * Clear the main bitmap cache.
     */
    public void clearMainCache() {
        bitmapCacheLock.writeLock().lock();
        bitmapCacheInstance.clear();
        bitmapCacheLock.writeLock().unlock();
    }

    @Override
    protected void recycleProvider() {
        // Base recycling runs first; then pending main work is dropped before the sub providers
        // are recycled.
        super.recycleProvider();
        synchronized (getSynchronizationLock()) {
            clearWorkQueue();
            cancelTasks();
        }

        providerLock.writeLock().lock();
        // Recycling each sub provider and emptying the list happen under the write lock, so no
        // composite iterates a list of recycled providers.
        for (BaseTileProvider provider : tileProviders) {
            provider.recycle();

        }
        tileProviders.clear();
        providerLock.writeLock().unlock();

        // Nulling these turns setOnTimeoutListener and clearMeasurementCache into no-ops
        // afterwards.
        wmsProvider = null;
        topLayerVectorProvider = null;

    }

    /**
     * Shows a long toast with one line per sub provider giving its layer cache size.
     */
    public void printCacheSize() {
        StringBuilder stringBuffer = new StringBuilder();
        for (BaseTileProvider provider : tileProviders) {
            stringBuffer.append(BaseTileProvider.tag);
            stringBuffer.append(" : ");
            stringBuffer.append(provider.getLayerCacheSize());
            stringBuffer.append("\n");
        }
        Toast.makeText(MapComponent.getInstance().getAppContext(), stringBuffer.toString(), Toast.LENGTH_LONG).show();
    }

    public void resumeQueue() {
        // Only paused queues are resumed, so a second call has no further effect.
        if (isPaused()) {
            this.resume();
        }
        providerLock.readLock().lock();
        for (BaseTileProvider provider : tileProviders) {
            if (provider.isPaused()) {
                provider.resume();
            }
        }
        providerLock.readLock().unlock();
    }

    public void pauseQueue() {
        // Mirror of resumeQueue: pauses this provider and each sub provider that is still running.
        if (!isPaused()) {
            this.pause();
        }
        providerLock.readLock().lock();
        for (BaseTileProvider provider : tileProviders) {
            if (!provider.isPaused()) {
                provider.pause();
            }
        }
        providerLock.readLock().unlock();
    }

    /**
     * Clear tasks inclue:
     * - the provider tasks
     * - sub providers tasks
     */
    public void cancelTasks() {
        // Sub providers are emptied before this provider; purge then drops the cancelled runnables
        // the executor still holds.
        providerLock.readLock().lock();
        for (BaseTileProvider provider : tileProviders) {
            provider.removeTasksFromWorkQueue();
            provider.purge();
        }
        providerLock.readLock().unlock();
        this.removeTasksFromWorkQueue();
        this.purge(); // removing references from executor to tasks
    }

    @Override
    public void requestMissingTiles(List<TileUrl> missingTiles) {
        // Empty input or a recycled provider returns without sending LAST_TASK_REMOVED.
        if (isRecycled()) {
            return;
        }

        if (missingTiles.isEmpty()) {
            return;
        }

        // Only tiles newly accepted into this provider's task set are passed on, so a pending tile
        // is not requested again; with missing tiles A and B and A already pending, the sub
        // providers receive only B.
        List<TileUrl> waitingTiles = new ArrayList<>();
        synchronized (this.getSynchronizationLock()) {
            for (TileUrl tileUrl : missingTiles) {
                if (addWorkerTask(tileUrl)) {
                    waitingTiles.add(tileUrl);
                }
            }
        }

        // With no sub providers nothing will ever call back, so LAST_TASK_REMOVED is sent at once.
        if (tileProviders.isEmpty()) {
            sendCallbackEmptyMessage(What.LAST_TASK_REMOVED);
        } else {
            providerLock.readLock().lock();
            // Every sub provider receives the same list, even an empty one.
            for (BaseTileProvider provider : tileProviders) {
                provider.requestMissingTiles(waitingTiles);
            }
            providerLock.readLock().unlock();
        }
    }

    /**
     * Paints the composite for tileUrl at the given position and returns true only when one was
     * drawn and its status is complete; false means nothing was drawn or the tile is partial.
     */
    public boolean drawFromCache(Canvas canvas, TileUrl tileUrl,
            int xPosition, int yPosition) {
        if (isRecycled()) {
            return false;
        }

        boolean result = false;
        // The read lock keeps the worker from swapping this entry's bitmap while it is drawn.
        bitmapCacheLock.readLock().lock();
        CachedBitmap cachedBitmap = bitmapCacheInstance.get(tileUrl);
        if (cachedBitmap != null 
                && !cachedBitmap.isRecycled() 
                && cachedBitmap.isToDraw()) {
            canvas.drawBitmap(cachedBitmap.getBitmap(), xPosition, yPosition, null);
            
            // The reference taken by get is released on both paths, and the lock is freed before
            // the status is read.
            cachedBitmap.release();
            bitmapCacheLock.readLock().unlock();
            result = cachedBitmap.isComplete();
        } else {
            if (cachedBitmap != null) {
                cachedBitmap.release();
            }
            bitmapCacheLock.readLock().unlock();
        }
        return result;
    }

    @Override
    protected boolean addWorkerTask(TileUrl tileUrl) {
        // A recycled provider accepts no tile; otherwise putTaskIfNotInQueue decides, and its
        // result selects which tiles requestMissingTiles forwards.
        return isRecycled() ? false : putTaskIfNotInQueue(tileUrl);
    }

    /**
     * Clear the layer caches of all sub providers.
     */
    public void clearProvidersCache() {
        // The main composite cache is left as is; only each sub provider's layer cache is emptied.
        if (!isRecycled()) {
            providerLock.readLock().lock();
            for (BaseTileProvider tileProvider : tileProviders) {
                tileProvider.clearLayerCache();
            }
            providerLock.readLock().unlock();
        }
    }

    public void clearMeasurementCache() {
        // Clears only the top-layer vector provider's layer cache; after recycle the field is null
        // and nothing happens.
        if (!isRecycled()) {
            if (topLayerVectorProvider != null) {
                topLayerVectorProvider.clearLayerCache();
            }
        }
    }

    /**
     * Clear cache by only everybody sub provider provider. Main cache stay as is
     */
    public void clearCacheInProviders() {
        // Same effect as clearProvidersCache.
        if (!isRecycled()) {
            providerLock.readLock().lock();
            for (BaseTileProvider provider : tileProviders) {
                provider.clearLayerCache();
            }
            providerLock.readLock().unlock();
        }
    }

    @Override
    public void setOfflineMode(boolean offlineMode) {
        // The mode is set on this provider, then on every sub provider under the read lock.
        super.setOfflineMode(offlineMode);
        providerLock.readLock().lock();
        for (BaseTileProvider tileProvider : tileProviders) {
            tileProvider.setOfflineMode(offlineMode);
        }
        providerLock.readLock().unlock();
    }

    /**
     * Composes one tile from the sub providers' layer caches into the main cache; runs on this
     * provider's threads after a sub provider calls back.
     */
    private class MainWorkerTask implements Runnable {

        private final TileUrl url;

        public MainWorkerTask(TileUrl tileUrl) {
            this.url = tileUrl;
        }

        @Override
        public void run() {
            // A recycled provider only drops the tile from its task set, so the task count still
            // falls.
            if (MainTileProvider.this.isRecycled()) {
                MainTileProvider.this.removeTask(url);
                return;
            }

            CachedBitmap bitmapInCache = bitmapCacheInstance.get(url);
            // A tile that is already complete is not composed again. Only the redraw message
            // TILE_UPDATED_IN_CACHE is sent.
            if (bitmapInCache != null && bitmapInCache.isComplete()) {
                bitmapInCache.release();
                sendCallbackEmptyMessage(What.TILE_UPDATED_IN_CACHE);
                MainTileProvider.this.removeTask(url);
                return;
            }

            // Composite and render target come from a shared pool; the bitmap not kept in the
            // cache is pushed back afterwards.
            Bitmap rezultBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);

            new Canvas(rezultBitmap).drawColor(Color.WHITE);

            // reusable target the sub providers render their tiles into
            Bitmap targetBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);

            // isAnyBitmapDrawed means some provider gave a usable bitmap; allDrawn means no
            // provider that should draw this tile failed to give one.
            boolean isAnyBitmapDrawed = false;
            boolean allDrawn = true;

            Canvas canvasFromResultBitmap = new Canvas(rezultBitmap);

            // The read lock is held over the whole loop so the list cannot change mid-composite;
            // the size is read once under it.
            MainTileProvider.this.providerLock.readLock().lock();
            int tileProviderSize = tileProviders.size();
            for (int i = 0; i < tileProviderSize; i++) {
                // Recycling during the loop stops it early; what was drawn so far still counts
                // toward the status.
                if (MainTileProvider.this.isRecycled()) {
                    break;
                }
                BaseTileProvider tileProvider = tileProviders.get(i);

                // Providers that do not draw this tile are skipped and affect neither flag, so a
                // tile no provider covers stays plain white.
                if (tileProvider.isTileToDraw(url)) {
                    Bitmap providerBmp = tileProvider.getTileFromLayerCacheToTarget(url, targetBitmap);
            
                    if (putOverlayOnBitmap(canvasFromResultBitmap, providerBmp)) {
                        isAnyBitmapDrawed = true;
                    } else {
                        allDrawn = false;
                    }
                    
                    if (providerBmp != null) {
                        // The target is shared across providers, so it is cleared to transparent
                        // before the next one renders into it.
                        providerBmp.eraseColor(Color.TRANSPARENT);
                    }
                }
            }
            MainTileProvider.this.providerLock.readLock().unlock();

            TemporaryBitmapPool.getInstance().pushBitmap(targetBitmap);

            // status: 0 - nothing drawn, 1 - partially drawn, 2 - complete (an empty tile counts as complete)
            int status = isAnyBitmapDrawed ? CachedBitmap.INCOMPLETE : CachedBitmap.DO_NOT_UPDATE;

            // Worked cases: two providers draw and a third returns null gives INCOMPLETE; all
            // return bitmaps gives COMPLETE; no provider covers the tile gives COMPLETE; every
            // provider that should draw returns null gives DO_NOT_UPDATE.
            if (isAnyBitmapDrawed && allDrawn) {
                status = CachedBitmap.COMPLETE;
            } else if (!isAnyBitmapDrawed && allDrawn) {
                status = CachedBitmap.COMPLETE;
            }
            if (!MainTileProvider.this.isRecycled()) {
                MainTileProvider.this.bitmapCacheLock.writeLock().lock();
                if (bitmapInCache != null) {
                    Bitmap bitmapToReuse = rezultBitmap;
                    // The cached bitmap is replaced only when the new status ranks at least as
                    // high in the order given above, so a complete tile is not overwritten by a
                    // worse one; whichever bitmap loses goes back to the pool after the lock is
                    // released.
                    if (bitmapInCache.getStatus() <= status) {
                        bitmapToReuse = bitmapInCache.getBitmap();
                        bitmapInCache.setBitmap(rezultBitmap);
                        bitmapInCache.setStatus(status);
                    }
                    bitmapInCache.release();
                    MainTileProvider.this.bitmapCacheLock.writeLock().unlock();
                    TemporaryBitmapPool.getInstance().pushBitmap(bitmapToReuse);
                } else {
                    // A first composite for this tile is stored as a new cache entry with its
                    // status.
                    bitmapCacheInstance.put(url, rezultBitmap, status);
                    MainTileProvider.this.bitmapCacheLock.writeLock().unlock();
                }
                
                // A result with nothing drawn is stored, but no redraw is asked for.
                if (status != CachedBitmap.DO_NOT_UPDATE) { 
                	sendCallbackEmptyMessage(What.TILE_UPDATED_IN_CACHE);
                }
                // Removing the task last keeps getAllTasksSize counting this tile until its
                // composite is stored.
                MainTileProvider.this.removeTask(url);
            }
        }

        /**
         * Draws the overlay at the tile origin; returns false for a null or recycled overlay or a
         * recycled provider, which marks the composite incomplete.
         */
        private boolean putOverlayOnBitmap(Canvas canvas, Bitmap bitmapOverlay) {
            boolean result = false;
            if (!MainTileProvider.this.isRecycled()
                    && bitmapOverlay != null
                    && !bitmapOverlay.isRecycled()) {
                canvas.drawBitmap(bitmapOverlay, 0, 0, null);
                result = true;
            }
            return result;
        }
    }

    // Fills the canvas gray and draws a black 4x4 grid over it.
    private static void drawGrid(Canvas g) {
        // On a 256-pixel canvas, step is 64 and lines fall at 0, 64, 128 and 192; the right and
        // bottom edges get no line.
        int step = g.getWidth() / 4;
        g.drawColor(Color.GRAY);
        int drawPoint = 0;
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        for (int i = 0; i < 4; i++) {
            drawPoint = (i * step);
            g.drawLine(drawPoint, 0, drawPoint, g.getHeight(), paint);
            g.drawLine(0, drawPoint, g.getWidth(), drawPoint, paint);
        }
    }

    @Override
    public int getAllTasksSize() {
        // Sum of queued tasks in every sub provider plus this one; the handler reports
        // LAST_TASK_REMOVED only on a zero total.
        int tasksSizeImProviders = 0;
        providerLock.readLock().lock();
        for (BaseTileProvider provider : tileProviders) {
            tasksSizeImProviders += provider.getTasksSize();
        }
        providerLock.readLock().unlock();
        return this.getTasksSize() + tasksSizeImProviders;
    }

    @Override
    protected String getUrlMapType() {
        return "MAP";
    }

    /**
     * Builds a one-line task summary, for example "tag: taskSize=3, { tag: taskSize=1, tag:
     * taskSize=0 }" for this provider and two sub providers.
     */
    public String dumpAllProvidersTaskInfo() {
        StringBuilder strBld = new StringBuilder();
        strBld.append(getProviderTaskInfo(this));
        strBld.append(", ");
        strBld.append("{ ");
        boolean first = true;
        providerLock.readLock().lock();
        for (BaseTileProvider provider : tileProviders) {
            if (!first) {
                strBld.append(", ");
            }
            strBld.append(getProviderTaskInfo(provider));
            first = false;
        }
        providerLock.readLock().unlock();
        strBld.append(" }");    
        return strBld.toString();
    }

    private static String getProviderTaskInfo(BaseTileProvider mtp) {
        // Locale.ENGLISH keeps the number in ASCII digits whatever the device locale; the tag
        // printed is the static BaseTileProvider.tag for every provider.
        return String.format(Locale.ENGLISH, "%s: taskSize=%d", BaseTileProvider.tag, mtp.getTasksSize());
    }

    /**
     * Deque used as a LIFO work queue: offers, timed or not, insert at the head, and removal also
     * takes the head, so the most recently queued task is taken first.
     */
    public static class StackWorkingQueue extends LinkedBlockingDeque<Runnable> {

        private static final long serialVersionUID = -1780289089807454839L;

        public StackWorkingQueue(int capacity) {
            super(capacity);
        }

        @Override
        public Runnable remove() {
            return super.removeFirst();
        }

        @Override
        public boolean offer(Runnable e) {
            return offerFirst(e);
        }

        @Override
        public boolean offer(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
            return offerFirst(e, timeout, unit);
        }

    }

    @Override
    public String getProviderType() {
        // Reports the simple class name as this provider's type.
        return TAG;
    }
}
