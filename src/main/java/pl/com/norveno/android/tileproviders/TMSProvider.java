/*
 * Serves tiles for the single visible TMS layer of a map, either from TMSDatabaseCache or by
 * downloading them. The constructor demands exactly one visible TMS layer. Each queued WorkerTask
 * returns an empty tile when the zoom is outside the layer's range. For a virtual zoom level it
 * swaps the request for its parent tile at the layer's maximum zoom and later enlarges the
 * covering part. It reads the database cache first; when that misses and the app is not offline,
 * it builds the URL and downloads synchronously through downloadSingleTile. A download decodes
 * straight into a pooled bitmap and stores the raw bytes in the database cache. Failed downloads
 * get a drawn error tile; a timeout caches nothing and sends no callback.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

public class TMSProvider extends BaseTileProvider {

    private static final String TAG = TMSProvider.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Passed together with MAX_DOWNLOAD_TRIALS_COUNT to setMaxRetriesAndTimeout for every new
     * client.
     */
    private static final int CONNECTION_TIMEOUT_DEFAULT = 12000;
    /**
     * Result codes returned by downloadSingleTile; ERROR is also the starting value, so it is
     * returned when no callback set anything.
     */
    public static final int IMAGE_DOWNLOAD_ERROR = 2;
    public static final int IMAGE_DOWNLOAD_TIMEOUT = 1;
    public static final int IMAGE_DOWNLOAD_OK = 0;
    private static final int MAX_DOWNLOAD_TRIALS_COUNT = 2;

    /**
     * The one visible TMS layer, fixed at construction; all lookups, downloads and database
     * entries use its layer id.
     */
    private MapLayer tmsLayer;

    protected TMSProvider(Context appContext, MetaDatabaseHelper helper, int corePoolSize,
                          int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                          BlockingQueue<Runnable> workQueue, MapViewSettings mapViewSettings,
                          RejectedExecutionHandler handler, TileProviderCallbackHandler callbackHandler,
                          int currentMapId, int layerCacheSize) {
        super(appContext, corePoolSize, maximumPoolSize, keepAliveTime, unit,
                workQueue, handler, mapViewSettings, callbackHandler,
                layerCacheSize);
        try {
            List<MapLayer> visibleTmsLayers = QueryHelper.getVisibleMapLayersByType(helper, currentMapId, Layer.LayerType.TMS);

            // Both more than one and zero visible TMS layers are rejected, and SQL errors are
            // rethrown as IllegalStateException too.
            if (visibleTmsLayers.size() > 1) {
                throw new IllegalStateException(
                        "Only one TMS layer may be visible at a time"
                );
            } else if (visibleTmsLayers.isEmpty()) {
                throw new IllegalStateException(
                        "Do not instantiate TMSProvider if no TMS layer is visible"
                );
            } else {
                tmsLayer = visibleTmsLayers.get(0);
                // Loads the layer data that WorkerTask later reads through getLayer().getData() as
                // LayerTms.
                QueryHelper.getLayerData(helper, tmsLayer.getLayer());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "Cannot instantiate TMSProvider due to layer list error: "
                            + e.getMessage());
        }
    }

    @Override
    protected TreeMap<TileUrl, JniBitmapHolder> getTilesFromDbCache(
            List<TileUrl> toGetFromDb) {
        // Batch lookup in the database cache, scoped to this provider's layer id.
        return TMSDatabaseCache.getInstance().getTilesArray(toGetFromDb, tmsLayer.getLayer().getId());
    }

    /**
     * True only when a TMS layer is visible and online layers are not DISABLED; a SQL error is
     * logged and gives false.
     */
    protected static boolean shouldBeInstantiated(MetaDatabaseHelper helper, int currentMapId) {
        try {
            return QueryHelper.getVisibleMapLayersByType(helper, currentMapId, Layer.LayerType.TMS).size() != 0 &&
                    !(AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.DISABLED));
        } catch (SQLException e) {
            Log.e(tag, "Cannot check if TMSProvider is needed: " + e.getMessage());

            return false;
        }
    }

    @Override
    protected String getUrlMapType() {
        return "TMS";
    }

    @Override
    protected boolean addWorkerTask(TileUrl tileUrl) {
        boolean result;

        // After recycling, no new task is queued and the request is reported as not added.
        if (isRecycled()) {
            result = false;
        } else {
            result = putTaskIfNotInQueue(tileUrl);

            if (result == true) {
                execute(new WorkerTask(tileUrl));
            }
        }

        return result;
    }

    @Override
    protected void recycleProvider() {
        super.recycleProvider();
    }

    /**
     * Fills the {z}, {x} and {y} placeholders of the layer's URL template. Placeholders missing
     * from the template are simply left out.
     */
    public static String prepareUrl(LayerTms tmsData, TileUrl tileUrl, MapViewSettings mapViewSettings) {
        String geoUrl = tmsData.getUrl();
        int y = tileUrl.getTileY();

        // type 2 counts tile rows from the bottom, so the row index is flipped
        if (tmsData.getType().intValue() == 2) {
            // For example, with getYTilesCount() = 8, row 2 becomes 8 - (2 + 1) = 5, and row 7
            // becomes 0.
            y = mapViewSettings.getYTilesCount() - (y + 1);
        }

        // String.replace substitutes every occurrence; with zoom 3, x 4 and y 5, a "{z}/{x}/{y}"
        // path becomes "3/4/5".
        geoUrl = geoUrl.replace("{z}", String.valueOf(tileUrl.getZoom()));
        geoUrl = geoUrl.replace("{x}", String.valueOf(tileUrl.getTileX()));
        geoUrl = geoUrl.replace("{y}", String.valueOf(y));

        return geoUrl;
    }

    /**
     * Sends one GET and blocks until a callback has set the result, then returns one of the three
     * IMAGE_DOWNLOAD codes. On success the image is decoded into target, which must be a mutable
     * bitmap whose size and config fit the image. The raw bytes are stored in TMSDatabaseCache
     * only when decoding succeeds.
     */
    public static int downloadSingleTile(SyncHttpClient client, String geoUrl, TileUrl tileUrl, int layerId, LayerTms tmsData, int tileSize, Bitmap target) {
        // Starts with no permits, so acquire below blocks until onSuccess or onFailure releases
        // one.
        final Semaphore semaphore = new Semaphore(0);
        // Atomic because it is written in a response callback and read by the caller after the
        // semaphore wait.
        final AtomicInteger downloadResult = new AtomicInteger(IMAGE_DOWNLOAD_ERROR);

        Set<LayerTms.TmsExtraHeader> extraHeaders = tmsData.getExtraHeadersAsSet();

        // Extra headers are added to the client passed in. A configured User-Agent is sent with a
        // fixed value in place of its own value.
        for (LayerTms.TmsExtraHeader header : extraHeaders) {
            if (header.getHeaderName().equals("User-Agent")) {
                client.addHeader("User-Agent", "pl.com.norveno.android.libs.mlas");
            } else {
                client.addHeader(header.getHeaderName(), header.getHeaderValue());
            }
        }

        AsyncHttpResponseHandler responseHandler = new BinaryHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] binaryData) {
                // An empty or missing body counts as an error even on a success status.
                if (binaryData != null && binaryData.length > 0) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inMutable = true;
                    // With inBitmap, a successful decode writes its pixels into target. The caller
                    // reads target afterwards and ignores bmp, so this reuse is what delivers the
                    // image.
                    opts.inBitmap = target;
                    opts.inSampleSize = 1;

                    opts.inPreferredConfig = target.getConfig();
                    Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, opts);

                    if (bmp == null) {
                        downloadResult.set(IMAGE_DOWNLOAD_ERROR);
                    } else {
                        // The encoded bytes are stored, not the decoded pixels, keyed by tile and
                        // layer id.
                        TMSDatabaseCache.getInstance().addTileDataToDB(tileUrl, layerId, binaryData);
                        downloadResult.set(IMAGE_DOWNLOAD_OK);
                    }
                } else {
                    downloadResult.set(IMAGE_DOWNLOAD_ERROR);
                }

                semaphore.release();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] binaryData, Throwable error) {
                // Only a connect or socket timeout given as the cause counts as a timeout; any
                // other failure is an error.
                if (error.getCause() instanceof ConnectTimeoutException
                        || error.getCause() instanceof SocketTimeoutException) {
                    downloadResult.set(IMAGE_DOWNLOAD_TIMEOUT);
                } else {
                    downloadResult.set(IMAGE_DOWNLOAD_ERROR);
                }

                semaphore.release();
            }
        };

        // Callbacks run on the thread that sent the request instead of being posted to a Looper,
        // which pool worker threads lack.
        responseHandler.setUseSynchronousMode(true);
        client.get(geoUrl, responseHandler);

        try {
            // If interrupted, the method stops waiting and returns whatever result is set so far,
            // usually ERROR.
            semaphore.acquire();
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted, not waiting for download to finish");
        }

        return downloadResult.get();
    }

    @Override
    public String getProviderType() {
        return TAG;
    }

    /**
     * Resolves one requested tile. Every path that ends in caching calls sendCallbackUrlMessage
     * and removeTask for the requested tile.
     */
    class WorkerTask implements Runnable {

        private TileUrl requestedTileUrl;

        public WorkerTask(TileUrl tileUrl) {
            this.requestedTileUrl = tileUrl;
        }

        /**
         * Caches an empty tile, notifies, and removes the task for the given tile in one step.
         */
        private void handleWithEmptyTile(TileUrl realTileUrl) {
            putEmptyTileInCache(realTileUrl);
            sendCallbackUrlMessage(realTileUrl);
            removeTask(realTileUrl);
        }

        @Override
        public void run() {
            if (isRecycled()) {
                return;
            }

            LayerTms tmsData = (LayerTms) tmsLayer.getLayer().getData();

            boolean isVirtualTile = false;

            // A zoom outside the layer's range gets an empty tile without a cache lookup or
            // download.
            if (tmsData.zoomLevelExeedsRange(requestedTileUrl.getZoom())) {
                handleWithEmptyTile(requestedTileUrl);
            } else {
                TileUrl realTileUrl;
                // A virtual level has no tiles of its own, so the parent tile at the layer's
                // maximum zoom is fetched instead and cut down afterwards.
                if (tmsData.isVirtualLevel(requestedTileUrl.getZoom())) {
                    realTileUrl = mapViewSettings.calculateParentTileUrlFromTile(requestedTileUrl, tmsData.getZoomMax());
                    isVirtualTile = true;
                } else {
                    realTileUrl = requestedTileUrl;
                }

                if (TMSDatabaseCache.getInstance().isTileInDB(realTileUrl, tmsLayer.getLayer().getId())) {
                    JniBitmapHolder holder = TMSDatabaseCache.getInstance().getHolderFromDB(realTileUrl, tmsLayer.getLayer().getId());

                    // A database entry that yields no holder is treated as an empty tile.
                    if (holder == null) {
                        handleWithEmptyTile(requestedTileUrl);
                    } else if (isVirtualTile) {   // our virtual requested tile is inside this parent tile
                        // Takes the bitmap out of the holder, then enlarges in place the part that
                        // covers the requested tile.
                        Bitmap realTile = holder.getBitmapAndFree();

                        getScaledPartOfParentTile(realTileUrl, realTile, tileSize);

                        putBitmapInCache(requestedTileUrl, realTile);
                    } else {
                        putHolderInCache(requestedTileUrl, holder);
                    }

                    sendCallbackUrlMessage(requestedTileUrl);
                    removeTask(requestedTileUrl);
                } else if (isOfflineMode()) {
                    handleWithEmptyTile(requestedTileUrl);
                } else {
                    String geoUrl = prepareUrl(tmsData, realTileUrl, mapViewSettings);

                    if (!isRecycled()) {
                        SyncHttpClient client = new SyncHttpClient();
                        client.setMaxRetriesAndTimeout(MAX_DOWNLOAD_TRIALS_COUNT, CONNECTION_TIMEOUT_DEFAULT);

                        // Square tileSize bitmap, erased to transparent; the download decodes into
                        // it and it is also reused for the error tile.
                        Bitmap target = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);

                        int result = downloadSingleTile(client, geoUrl, realTileUrl, tmsLayer.getLayer().getId(), tmsData, tileSize, target);

                        // A timeout is only logged; nothing is cached and no callback is sent for
                        // the tile.
                        if (result == TMSProvider.IMAGE_DOWNLOAD_TIMEOUT) {
                            Log.i(TAG, "Timeout on " + geoUrl);
                        } else if (result == IMAGE_DOWNLOAD_OK && !isRecycled()) {
                            if (isVirtualTile) {
                                getScaledPartOfParentTile(realTileUrl, target, tileSize);

                                putBitmapInCache(requestedTileUrl, target);
                            } else {
                                putBitmapInCache(requestedTileUrl, target);
                            }

                            sendCallbackUrlMessage(requestedTileUrl);
                        } else {
                            ErrorTileGenerator.drawErrorTile(appContext, target);

                            putBitmapInCache(requestedTileUrl, target);

                            sendCallbackUrlMessage(requestedTileUrl);
                        }

                        // The bitmap goes back to the pool after caching, on every download
                        // result.
                        TemporaryBitmapPool.getInstance().pushBitmap(target);

                        removeTask(requestedTileUrl);
                    }
                }
            }
        }

        /**
         * Enlarges the part of the parent tile covering requestedTileUrl so it fills targetBitmap.
         * The source rectangle comes from getScreenOffsetOfChildTile, and the destination is the
         * full bmpSize square. For example, if that rectangle is a 128-pixel quarter of a
         * 256-pixel tile, each source pixel becomes a 2 x 2 block.
         */
        private void getScaledPartOfParentTile(TileUrl tileUrl, Bitmap targetBitmap, int bmpSize) {
            Bitmap tempBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(bmpSize, bmpSize);

            Canvas tempBitmapCanvas = new Canvas(tempBitmap);
            // The parent is copied first because targetBitmap is both source and destination and
            // is cleared before the draw.
            tempBitmapCanvas.drawBitmap(targetBitmap, 0, 0, null);

            // The draw blends over existing pixels, so without clearing, transparent parts of the
            // parent would leave the old full-size image showing through.
            targetBitmap.eraseColor(Color.TRANSPARENT);

            Canvas targetBitmapCanvas = new Canvas(targetBitmap);
            targetBitmapCanvas.drawBitmap(tempBitmap, mapViewSettings.getScreenOffsetOfChildTile(requestedTileUrl, tileUrl), new Rect(0, 0, bmpSize, bmpSize), null);

            TemporaryBitmapPool.getInstance().pushBitmap(tempBitmap);
        }
    }
}
