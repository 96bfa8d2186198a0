/*
 * Fetches raster map tiles for three server types (ARS_ORTO, ARS_VMAP, ARS_TOPO), keeps them in
 * the in-memory bitmap cache and in ARSDatabaseCache, and has code to cut a lower-zoom base tile
 * into higher-zoom sub tiles. addWorkerTask registers the tile url through putTaskIfNotInQueue and
 * runs an ARSWorkerTask on the pool. The worker builds a request url from per-type layer tables in
 * prepareGeoUrl, downloads with retries, stores the result and then sends a callback for every
 * tile it refreshed, releasing the url in a finally block. clearLatch is shared between chopping
 * workers and recycleProvider so that recycling waits while a base bitmap is being chopped.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.commons.graphics.BitmapDownloader;
import pl.com.norveno.android.libs.mapdata.db.cache.ARSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

public class ARSProvider extends BaseTileProvider {
    private static final String TAG = ARSProvider.class.getSimpleName();
    /**
     * Connection timeout of 15 seconds, given to each BitmapDownloader in downloadTile.
     */
    private static final int CONNECTION_TIMEOUT_DEFAULT = 1000 * 15;
    static final boolean DEBUG = false;
    private final MapReferenceSystem mapRefSystem;
    private final int serverId;
    /**
     * downloadTile makes at most this many attempts per tile before giving up with null.
     */
    private static final int MAX_DOWNLOAD_TRIALS_COUNT = 2;

    private final String mapServerType;

    /**
     * Parallel arrays indexed together: layer name, file extension and the coarsest resolution the
     * layer serves, in descending order; prepareGeoUrl uses this table for ARS_VMAP.
     */
    private static class TOPO {
        private static final String[] layers = new String[]{"BDO", "VMAP", "TBD"};
        private static final String[] formats = new String[]{"png", "png", "png"};
        private static final double[] maxRes = new double[]{1600.0D, 25.0D, 3.125D};
    }

    /**
     * Layer table used by prepareGeoUrl for ARS_ORTO.
     */
    private static class ORTO {
        private static final String[] layers = new String[]{"ORTO_SAT", "ORTOFOTO"};
        private static final String[] formats = new String[]{"jpg", "jpg"};
        private static final double[] maxRes = new double[]{1600.0D, 25.0D};
    }

    /**
     * Single-layer table used by prepareGeoUrl for ARS_TOPO.
     */
    private static class SKAN {
        private static final String[] layers = new String[]{"RASTER_TOPO"};
        private static final String[] formats = new String[]{"jpg"};
        private static final double[] maxRes = new double[]{1600.0D};
    }

    /**
     * Barrier that recycleProvider waits on while a base bitmap is being chopped into sub tiles.
     */
    private CountDownLatch clearLatch = new CountDownLatch(0);
    /**
     * Guards replacing clearLatch and counting it down; recycleProvider reads the field without
     * holding it.
     */
    private final Object clearLatchLock = new Object();

    public ARSProvider( Context appContext, int corePoolSize,
                        int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                        BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler,
                        MapReferenceSystem mapRefSystem,
                        TileProviderCallbackHandler callbackHandler,
                        int serverId, String mapServerType,
                        int layerCacheSize) {
        super(appContext, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler,
                null, callbackHandler, layerCacheSize);
        this.serverId = serverId;
        this.mapServerType = mapServerType;
        this.mapRefSystem = mapRefSystem;
    }

    @Override
    protected void recycleProvider(){
        try {
            // Awaits again because clearLatch may be replaced by a new latch while waiting; the
            // loop ends only once the current latch reads zero. An interrupt ends the wait and
            // recycling goes on.
            do {
                clearLatch.await();
            } while (clearLatch.getCount() > 0);
        } catch (InterruptedException e) {}

        super.recycleProvider();
    }

    @Override
    protected TreeMap<TileUrl, JniBitmapHolder> getTilesFromDbCache(List<TileUrl> toGetFromDb) {
        return null;
    }

    @Override
    protected String getUrlMapType() {
        // The same string selects the url scheme in prepareGeoUrl and is the type key for every
        // ARSDatabaseCache lookup and insert.
        return mapServerType;
    }

    @Override
    public boolean addWorkerTask(TileUrl tileUrl) {
        // No new tasks are accepted after recycling; the caller gets false.
        if (isRecycled()) return false;

        // The requested tile is used as the base tile with no virtual tile, so the worker takes
        // its direct download branch, and the task key is the requested url.
        TileUrl baseTileUrl = tileUrl;
        TileUrl virtualTileUrl = null;
        TileUrl taskUrl = baseTileUrl;

        // The task is executed only when putTaskIfNotInQueue returns true; the worker frees the
        // same url through removeTask in its finally block.
        boolean shouldAddTask = putTaskIfNotInQueue(taskUrl);

        if(shouldAddTask) {
            execute(new ARSWorkerTask(baseTileUrl, virtualTileUrl, taskUrl));
        }

        return shouldAddTask;

    }


    /**
     * Dostaje URL na poziomie pyramidTileSourceLevel.
     * Czyli taki który jest najbardziej szczegółowy.
     *
     * @param virtualUrl TileUrl zoom którego jest wyższy niż zoom TileSource'a
     * @return {@link TileUrl} na {@link MapReferenceSystem#getMaxScaleIndex()
     * mapRefSystem.getMaxScaleIndex()} zawierający virtualUrl
     */
    private TileUrl getBaseTileUrl(TileUrl virtualUrl) {
        // Example: max scale index 15 and virtual zoom 17 give a factor of 4, so x 10 maps to base
        // x 2, and y 13 to 3 (TMS) or 4 (OSM).
        int baseScale = mapRefSystem.getMaxScaleIndex();

        int baseSizeTimes = (int)Math.pow(2.0, virtualUrl.getZoom() - baseScale);

        int baseX = calcBaseX(virtualUrl.getTileX(), baseSizeTimes);
        int baseY = calcBaseY(virtualUrl.getTileY(), baseSizeTimes);

        return new TileUrl(baseScale, baseX, baseY);
    }


    /**
     * Rounds the position down to a multiple of the zoom factor, giving the lowest-index tile of
     * the block; with a zoom difference of 2, x 10 and y 13 become 8 and 12.
     */
    private TileUrl getFirstVirtualTileUrl(TileUrl baseUrl, TileUrl virtualUrl) {
        int sizeFactor = (int)Math.pow(2.0, virtualUrl.getZoom() - baseUrl.getZoom());
        int newX = sizeFactor * (virtualUrl.getTileX() / sizeFactor);
        int newY = sizeFactor * (virtualUrl.getTileY() / sizeFactor);

        return virtualUrl.changeTilePosition(newX, newY);
    }

    private int calcBaseX(int xTile, int baseSize) {
        return xTile / baseSize;
    }

    private int calcBaseY(int yTile, int baseSize) {
        // With the vertical alignment flag set the row is divided as is; otherwise one is added to
        // the quotient, e.g. y 13 with factor 4 gives 4 instead of 3.
        return mapRefSystem.getVerticalTilesAlignment() ?
                //TMS
                yTile / baseSize :
                //OSM
                yTile / baseSize + 1;
    }

    @Override
    public String getProviderType() {
        return TAG;
    }

    private class ARSWorkerTask implements Runnable {

        private TileUrl baseTileUrl;
        private TileUrl virtualTileUrl;
        private TileUrl taskUrl;

        public ARSWorkerTask(TileUrl baseTileUrl, TileUrl virtualTileUrl, TileUrl taskUrl) {
            this.baseTileUrl = baseTileUrl;
            this.virtualTileUrl = virtualTileUrl;
            this.taskUrl = taskUrl;
        }

        @Override
        public void run(){
            try {
                // An early return still reaches the outer finally, so the url is always released.
                if(isRecycled()) return;

                ArrayList<TileUrl> tilesToRefresh = new ArrayList<TileUrl>();

                // No network access offline: an offline attempt is counted and a callback is sent
                // for the base tile.
                if(isOfflineMode()) {
                    if(isRecycled()) return;

                    incrementOfflineConnectionTries();
                    sendCallbackUrlMessage(baseTileUrl);
                }
                else {
                    Bitmap bmp = null;
                    try {
                        ARSDatabaseCache cacheDb = ARSDatabaseCache.getInstance();

                        // Virtual branch: the base tile comes from the database if stored,
                        // otherwise it is downloaded, and it is then cut into sub tiles.
                        if(virtualTileUrl != null) {
                            if(cacheDb.isTileInDB(baseTileUrl, mapServerType)) {
                                bmp = cacheDb.getTileFromDB(baseTileUrl, mapServerType);
                            }
                            else {
                                bmp = downloadTile(baseTileUrl);
                            }

                            if(bmp != null) {
                                tilesToRefresh = getVirtualTilesOrChop(baseTileUrl, bmp, cacheDb);
                            }
                        }
                        else {
                            bmp = downloadTile(baseTileUrl);

                            // Skipped once recycled; the database check and insert share the cache
                            // lock so two workers holding the same tile cannot both add it.
                            if(bmp != null && !isRecycled()) {
                                putBitmapInCache(baseTileUrl, bmp);

                                synchronized (cacheDb.getCacheDbLock()) {
                                    if(!cacheDb.isTileInDB(baseTileUrl, mapServerType)) {
                                        cacheDb.addTileToDB(baseTileUrl, bmp, mapServerType);
                                    }
                                }
                            }
                        }
                    }
                    finally {
                        // The bitmap is recycled after it has been cached and stored, so those
                        // calls must be finished with its pixels by the time they return.
                        if(bmp != null) {
                            bmp.recycle();
                        }
                    }

                    //send callback message
                    if(virtualTileUrl == null) {
                        sendCallbackUrlMessage(baseTileUrl);
                    }
                    else {
                        for (TileUrl subUrl : tilesToRefresh)
                            sendCallbackUrlMessage(subUrl);
                    }
                }
            }
            finally {
                // Releasing in finally lets the url be requested again after a failure, an
                // exception or an early return.
                removeTask(taskUrl);
            }
        }

        /**
         * Zapisuje kafel bazowy w cache i w bazie, a następnie tnie go na kafle wirtualne.
         */
        private ArrayList<TileUrl> getVirtualTilesOrChop(TileUrl baseUrl, Bitmap baseBmp,
                                                         ARSDatabaseCache cacheDb) {
            // The base tile is cached and stored before chopping, using the same check-then-insert
            // under the cache lock as the direct branch.
            putBitmapInCache(baseUrl, baseBmp);
            synchronized (cacheDb.getCacheDbLock()) {
                if (!cacheDb.isTileInDB(baseUrl, mapServerType)) {
                    cacheDb.addTileToDB(baseUrl, baseBmp, mapServerType);
                }
            }

            // The current latch is kept, a replacement with one more count is published under the
            // lock, and the kept latch is then drained to zero. Example: count 1 becomes a new
            // latch of 2 while the old one is released.
            CountDownLatch prevLatch = clearLatch;
            synchronized (clearLatchLock) {
                clearLatch = new CountDownLatch((int)clearLatch.getCount() + 1);
            }

            //wypuszczam poprzedni latch, żeby nie zawiesić tasków dla "poprzedniego bitmapa"
            while (prevLatch.getCount() > 0) {
                prevLatch.countDown();
            }

            // The count taken for this chop is given back in finally, even if chopping throws.
            try {
                return chopBitmap(cacheDb, baseBmp, baseTileUrl, virtualTileUrl);
            }
            finally {
                synchronized (clearLatchLock) {
                    clearLatch.countDown();
                }
            }
        }

        private ArrayList<TileUrl> chopBitmap(ARSDatabaseCache cacheDb, Bitmap mainBmp,
                                           TileUrl baseTileUrl, TileUrl virtualTileUrl) {

            // Example: a zoom difference of 1 gives scaleSize 2, and a 256 px bitmap gives 128 px
            // squares, so 4 sub tiles.
            int scaleSize = (int) Math.pow(2.0D, virtualTileUrl.getZoom() - baseTileUrl.getZoom());
            int cropSize = mainBmp.getWidth() / scaleSize;

            ArrayList<TileUrl> tilesToRefresh = new ArrayList<TileUrl>();

            Rect srcRect = new Rect();
            // The destination is the whole source size, so each square is scaled up to a full-size
            // tile.
            Rect dstRect = new Rect(0, 0, mainBmp.getWidth(), mainBmp.getHeight());
            for (int i = 0; i < scaleSize; i++) {
                // Sub tile column: base x times the factor plus the column offset i.
                int newX = baseTileUrl.getTileX() * scaleSize + i;

                for (int j = 0; j < scaleSize; j++) {
                    // Rows are numbered upward while the bitmap's rows run downward, so the top
                    // square gets the highest y; with scaleSize 2 and base y 3, j 0 gives 7 and j
                    // 1 gives 6.
                    int newY = baseTileUrl.getTileY() * scaleSize + (scaleSize - (j + 1));

                    TileUrl croppedTileUrl = virtualTileUrl.changeTilePosition(newX, newY);

                    int srcLeft = i * cropSize;
                    int srcTop = j * cropSize;
                    srcRect.set(srcLeft, srcTop,
                            srcLeft + cropSize,
                            srcTop + cropSize);

                    createVirtualTile(cacheDb, mainBmp, croppedTileUrl, virtualTileUrl,
                            srcRect, dstRect);

                    // Added whether or not createVirtualTile stored a new tile, so existing sub
                    // tiles are still reported.
                    tilesToRefresh.add(croppedTileUrl);
                }
            }

            return tilesToRefresh;
        }

        /**
         * Przed dodaniem do bazy sprawdza czy kafel już w niej nie istnieje.
         */
        private boolean createVirtualTile(ARSDatabaseCache cacheDb, Bitmap sourceBmp,
                                          TileUrl croppedUrl, TileUrl virtualUrl,
                                          Rect srcRect, Rect dstRect) {
            // A sub tile already in the database is not drawn again and the method returns false.
            synchronized (cacheDb.getCacheDbLock()) {
                if(cacheDb.isTileInDB(croppedUrl, mapServerType)) {
                    return false;
                }
            }

            TemporaryBitmapPool tempBmpPool = TemporaryBitmapPool.getInstance();

            // The pooled bitmap is handed back in finally, so caching and the database insert must
            // be done with it before this returns.
            Bitmap bCrp = tempBmpPool.pullOrCreateBitmap(sourceBmp.getWidth(),
                    sourceBmp.getHeight());

            try {
                Canvas c_crp = new Canvas(bCrp);
                c_crp.drawBitmap(sourceBmp,
                        srcRect, dstRect,
                        null);

                putBitmapInCache(croppedUrl, bCrp);
                synchronized (cacheDb.getCacheDbLock()) {
                    cacheDb.addTileToDB(croppedUrl, bCrp, mapServerType);
                }
            }
            finally {
                tempBmpPool.pushBitmap(bCrp);
            }
            return true;

        }

        private Bitmap downloadTile(TileUrl url) {
            // A fresh downloader per call, registered with this provider through
            // setRecyclableParent.
            BitmapDownloader bmpDownloader = new BitmapDownloader(CONNECTION_TIMEOUT_DEFAULT);
            bmpDownloader.setRecyclableParent(ARSProvider.this);

            if (!isRecycled()) {
                String geoUrl = prepareGeoUrl(url);
                Bitmap bmp = null;

                int trialNr = 1;

                // Trial 1 fails, the counter goes to 2, which is within the limit, so it retries;
                // a second failure raises it to 3 and null is returned. An IOException is only
                // logged and leaves bmp null; recycling ends the loop.
                while (!isRecycled()) {
                    try {
                        bmp = bmpDownloader.fromURL(geoUrl);
                    }
                    catch(IOException ex) {
                        Log.e(tag, "Cannot download bitmap from " + geoUrl + ", because: " +
                                ex.getMessage());
                    }

                    if(bmp != null || ++trialNr > MAX_DOWNLOAD_TRIALS_COUNT) {
                        return bmp;
                    }
                }

                return bmp;
            }
            else {
                return null;
            }
        }

        private int calculateLevel(int curRes, double maxRes) {
            // Counts scale indexes stepping down from curRes while their resolution stays below
            // maxRes; if indexes 12, 11 and 10 are below and 9 is not, the level for 12 is 3.
            int level = 0;

            for (int i = curRes; mapRefSystem.getScaleResolution(i) < maxRes; i--) {
                level++;
            }

            return level;
        }

        private String prepareGeoUrl(TileUrl tileUrl) {
            String serverUrl = null;
            int mapCrs = mapRefSystem.getSRID();
            int IDXName = -1;
            String geoURL;

            // IDXName starts at -1 and rises once for each maxRes entry at or above the tile's
            // resolution; with descending tables this picks the finest layer that still covers it.
            if("ARS_ORTO".equals(mapServerType)) {
                for (int j = 0; j < ORTO.maxRes.length; j++) {
                    if(ORTO.maxRes[j] >= mapRefSystem.getScaleResolution(tileUrl.getZoom())) {
                        IDXName++;
                    }
                }

                geoURL = serverUrl
                        + "?service=" + ORTO.layers[IDXName]
                        + "&cs=" + "EPSG" + mapCrs
                        + "&fileIDX=L" + String.valueOf(
                        calculateLevel(tileUrl.getZoom(), ORTO.maxRes[IDXName]))
                        + "X" + String.valueOf(tileUrl.getTileX())
                        + "Y" + String.valueOf(tileUrl.getTileY()) + "."
                        + ORTO.formats[IDXName];
            }
            else if("ARS_VMAP".equals(mapServerType)) {
                // Example: resolution 10 passes 1600 and 25, so IDXName becomes 1 (VMAP);
                // resolution 2 passes all three (TBD).
                for (int j = 0; j < TOPO.maxRes.length; j++) {
                    if(TOPO.maxRes[j] >= mapRefSystem.getScaleResolution(tileUrl.getZoom())) {
                        IDXName++;
                    }
                }

                // Request format: service=layer, cs=EPSG plus the SRID, and fileIDX=L level X
                // column Y row, followed by the layer's file extension.
                geoURL = serverUrl
                        + "?service=" + TOPO.layers[IDXName]
                        + "&cs=" + "EPSG" + mapCrs
                        + "&fileIDX=L" + String.valueOf(
                        calculateLevel(tileUrl.getZoom(), TOPO.maxRes[IDXName]))
                        + "X" + String.valueOf(tileUrl.getTileX())
                        + "Y" + String.valueOf(tileUrl.getTileY()) + "."
                        + TOPO.formats[IDXName];
            }
            else if("ARS_TOPO".equals(mapServerType)) {
                for (int j = 0; j < SKAN.maxRes.length; j++) {
                    if(SKAN.maxRes[j] >= mapRefSystem.getScaleResolution(tileUrl.getZoom())) {
                        IDXName++;
                    }
                }

                geoURL = serverUrl
                        + "?service=" + SKAN.layers[IDXName]
                        + "&cs=" + "EPSG" + mapCrs
                        + "&fileIDX=L" + String.valueOf(
                        calculateLevel(tileUrl.getZoom(), SKAN.maxRes[IDXName]))
                        + "X" + String.valueOf(tileUrl.getTileX())
                        + "Y" + String.valueOf(tileUrl.getTileY()) + "."
                        + SKAN.formats[IDXName];
            }
            else {
                // Any other server type cannot be turned into a request url.
                throw new IllegalStateException(
                        String.format("Unsupported map type: %s ", mapServerType));
            }
            return geoURL;
        }
    }
}
