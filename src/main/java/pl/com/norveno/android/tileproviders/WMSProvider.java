/*
 * Supplies map tiles from WMS servers. Requests are widened to 2x2 meta-tiles. Each meta-tile is
 * built on a pool thread by compositing every visible WMS layer, taken from the database cache
 * when present and otherwise downloaded through GetMap URLs. The result is cut into single tiles
 * that are cached and announced through callbacks. The constructor loads the visible WMS layers
 * and their CRS text once; addWorkerTask deduplicates meta-tiles through the base class queue, and
 * WMSWorkerTask.run removes the entry when it finishes. Downloads block the worker thread and step
 * through three ways of writing the CRS. Results go into the WMS database cache before they are
 * drawn.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;

public class WMSProvider extends BaseTileProvider {
    private static final String WIDTH_REQUEST_PARAM = "WIDTH";
    private static final String HEIGHT_REQUEST_PARAM = "HEIGHT";
    /**
     * Retry count given to the HTTP client itself, separate from the CRS attempts and timeout
     * retries counted in performSingleServerRequest.
     */
    private static final int MAX_DOWNLOAD_TRIALS_COUNT = 2;
    private static final int CONNECTION_TIMEOUT_DEFAULT = 12000;
    private static final String HTTP_PREFIX = "http";
    private static final String TAG = WMSProvider.class.getSimpleName();

    /**
     * Attempt indexes for prepareTileUrl, in the order performSingleServerRequest tries them:
     * numeric CRS code, CRS text stored in the database, then the code prefixed with EPSG:.
     */
    private static final int ATTEMPT_WITH_CRS_FROM_DB = 0;
    private static final int ATTEMPT_WITH_CRS_TEXT_FROM_DB = 1;
    private static final int ATTEMPT_WITH_CRS_FROM_DB_WITH_EPSG = 2;

    /**
     * Number of CRS attempts before a layer counts as failed; it is also the index just past the
     * last attempt constant.
     */
    public static final int WMS_DOWNLOAD_ATTEMPTS = 3;
    /**
     * Results of downloadSingleTile; a timeout is told apart from other errors so it can be
     * retried with the same attempt.
     */
    public static final int IMAGE_DOWNLOAD_OK = 0;
    public static final int IMAGE_DOWNLOAD_TIMEOUT = 1;
    public static final int IMAGE_DOWNLOAD_ERROR = 2;
    /**
     * Meta-tiles are this many tiles per side, so one request covers 2x2 map tiles.
     */
    public static final int WMS_META_TILE_SIZE = 2;
    /**
     * A timeout moves on to the next CRS attempt only once it has happened more than this many
     * times for that attempt, so each attempt is sent at most three times while it keeps timing
     * out.
     */
    private static final int TIMEOUT_ATTEMPTS = 2;

    static final boolean DEBUG = true;


    private final int tileSize;
    /**
     * CRS of the selected map when the provider was built; used with the layer id to key the
     * database cache.
     */
    private final int epsg;
    private final int metaTileSize;
    private BaseTileProvider.OnTimeoutListener onTimeoutListener;


    private static final String EXTENT_REQUEST_PARAM = "BBOX";
    private static final String LAYERS_REQUEST_PARAM = "LAYERS";

    /**
     * Visible WMS layers of the selected map, in the order they are composited, with later layers
     * drawn over earlier ones.
     */
    private List<MapLayer> visibleWMSLayers;

    private static String WMS_VERSION = "VERSION";
    /**
     * Fixed GetMap parameters added to every request URL; as a HashMap, their order in the URL
     * follows its iteration order rather than insertion order.
     */
    private static Map<String, String> GET_MAP_QUERY_PARAMS = new HashMap<String, String>();

    static {
        GET_MAP_QUERY_PARAMS.put("REQUEST", "GetMap");
        GET_MAP_QUERY_PARAMS.put("SERVICE", "WMS");
        GET_MAP_QUERY_PARAMS.put("FORMAT", "image/png");
        GET_MAP_QUERY_PARAMS.put("TRANSPARENT", "true");
        GET_MAP_QUERY_PARAMS.put("STYLES", "");
    }

    /**
     * CRS text per CRS code, filled by the constructor and read by prepareTileUrl for the second
     * attempt. Being static, it is shared by all instances, and a later layer with the same code
     * overwrites the earlier entry.
     */
    private static Map<Integer, WmsServerCrs> layerCrses;

    static {
        layerCrses = new HashMap<Integer, WmsServerCrs>();
    }

    /**
     * Reads the selected map's CRS and visible WMS layers from AppProperties and the database, and
     * records the server's CRS text for each layer where one exists. A SQLException becomes an
     * IllegalStateException, so construction fails rather than leaving a partial layer list.
     */
    public WMSProvider(Context appContext, MetaDatabaseHelper helper, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, MapViewSettings mapViewSettings, RejectedExecutionHandler handler, TileProviderCallbackHandler callbackHandler, int mapId, int layerCacheSize) {
        super(appContext, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler, mapViewSettings, callbackHandler, layerCacheSize);
        this.tileSize = mapViewSettings.tileSize;
        this.metaTileSize = WMS_META_TILE_SIZE;

        try {

            epsg = AppProperties.getInstance().getSelectedMapCrs();
            visibleWMSLayers = QueryHelper.getVisibleMapLayersByType(helper, AppProperties.getInstance().getSelectedMapId(), Layer.LayerType.WMS);

            for (MapLayer layer : visibleWMSLayers) {
                // Fills the layer's data, which the cast to LayerWms on the next line relies on.
                QueryHelper.getLayerData(helper, layer.getLayer());
                LayerWms layerWms = (LayerWms) layer.getLayer().getData();
                WmsServerCrs dbCrs = QueryHelper.getLayerCrsText(helper, layerWms.getWmsServer().getId(), layerWms.getCrs());
                if (dbCrs != null) {
                    layerCrses.put(layerWms.getCrs(), dbCrs);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot instantiate WMSProvider due to layer list error: " + e.getMessage());
        }
    }

    /**
     * True only when the given map has at least one visible WMS layer and online layers are not
     * disabled; a database error is logged and yields false.
     */
    protected static boolean shouldBeInstantiated(MetaDatabaseHelper helper, int currentMapId){
        boolean ret = false;
        try {
            ret = !QueryHelper.getVisibleMapLayersByType(helper, currentMapId, Layer.LayerType.WMS).isEmpty() && !AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.DISABLED);
        } catch (SQLException e) {
            Log.e(tag, "Cannot check if WMSProvider is needed: " + e.getMessage());
        }
        return ret;
    }

    public void setOnTimeoutListener(OnTimeoutListener onTimeoutListener) {
        this.onTimeoutListener = onTimeoutListener;
    }

    @Override
    protected boolean addWorkerTask(TileUrl tileUrl){
        if(isRecycled())
            return false;
        // Tasks are keyed by meta-tile, so the four tiles of one meta-tile share a single task;
        // putTaskIfNotInQueue returns false for a meta-tile already queued.
        tileUrl = mapViewSettings.calculateTileUrlOfMetaTile(tileUrl, metaTileSize);
        boolean ret = putTaskIfNotInQueue(tileUrl);
        Log.d(tag, String.format("addWorkerTask(%s)=%b",tileUrl.getUrlString(), ret));
        if(ret){
            execute(new WMSWorkerTask(tileUrl, onTimeoutListener));
        }
        return ret;
    }

    @Override
    protected String getUrlMapType() {
        return "WMS";
    }



    public static String prepareTileUrl(LayerWms wmsLayer, MapExtent tileExtent, int tileSize, int attempt) {
        WmsServer wmsServer = wmsLayer.getWmsServer();
        String baseInputUrl;
        if (!wmsServer.getUrl().startsWith(HTTP_PREFIX)) {
            baseInputUrl = "http://" + wmsServer.getUrl();
        } else {
            baseInputUrl = wmsServer.getUrl();
        }

        Uri.Builder builder = Uri.parse(urlWithStrippedQueryString(baseInputUrl)).buildUpon();
        for (Map.Entry<String, String> queryParam : GET_MAP_QUERY_PARAMS.entrySet()) {
            builder.appendQueryParameter(queryParam.getKey(), queryParam.getValue());
        }

        builder.appendQueryParameter(WMS_VERSION, wmsServer.getVersion());
        builder.appendQueryParameter(LAYERS_REQUEST_PARAM, wmsLayer.getLayerList());

        if (attempt == ATTEMPT_WITH_CRS_FROM_DB) {
            // The CRS parameter name is taken from the server record rather than fixed.
            builder.appendQueryParameter(wmsServer.getCrsToQuery(), wmsLayer.getCrs().toString());
        } else if ((attempt == ATTEMPT_WITH_CRS_TEXT_FROM_DB) &&
                (layerCrses != null && layerCrses.get(wmsLayer.getCrs()) != null)) {
            builder.appendQueryParameter(wmsServer.getCrsToQuery(), layerCrses.get(wmsLayer.getCrs()).getCrsText());
        } else if (attempt == ATTEMPT_WITH_CRS_FROM_DB_WITH_EPSG){
            builder.appendQueryParameter(wmsServer.getCrsToQuery(), "EPSG:" + wmsLayer.getCrs().toString());
        }


        builder.appendQueryParameter(EXTENT_REQUEST_PARAM,
                tileExtent.getMinX() + "," + tileExtent.getMinY() + "," + tileExtent.getMaxX() + "," + tileExtent.getMaxY());
        builder.appendQueryParameter(WIDTH_REQUEST_PARAM, String.valueOf(tileSize));
        builder.appendQueryParameter(HEIGHT_REQUEST_PARAM, String.valueOf(tileSize));

        return builder.toString();
    }



    /**
     * Returns everything before the first '?', or the URL unchanged when it has none, so
     * parameters stored in the server URL are not sent alongside the appended ones.
     */
    private static String urlWithStrippedQueryString(String url) {
        int pos = url.indexOf("?");
        return pos > -1 ? url.substring(0, pos) : url;
    }

    /**
     * Downloads one URL into the layer's temporary cache file and blocks until a callback has set
     * the result. On success the file is made persistent and read back from the database cache
     * into tempBitmap, so OK means the image could be loaded from the cache, not only that HTTP
     * succeeded. On failure the partial file is deleted; a connect or socket timeout cause gives
     * TIMEOUT and anything else gives ERROR.
     */
    public static int downloadSingleTile(Context context,
                                         final SyncHttpClient client,
                                         final String url,
                                         final int layerId,
                                         final int epsg,
                                         final TileUrl metaTileUrl,
                                         final Bitmap tempBitmap) {

        // prepare a semaphore for waiting and download status variable
        final Semaphore semaphore = new Semaphore(0);
        // Starts as ERROR, so an interrupted wait that ends before any callback reports an error.
        final AtomicInteger downloadResult = new AtomicInteger(IMAGE_DOWNLOAD_ERROR);
        File cacheFile = WMSDatabaseCache.getInstance().getTempCacheFile(layerId, epsg, metaTileUrl);


        // The false argument makes the handler overwrite the file rather than append to it.
        AsyncHttpResponseHandler responseHandler = new FileAsyncHttpResponseHandler(cacheFile, false) {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                WMSDatabaseCache.getInstance().setTempCacheFilePersistent(layerId, epsg, metaTileUrl, file);
                Bitmap bmp = WMSDatabaseCache.getInstance().getTileFromDB(metaTileUrl, layerId, epsg, tempBitmap);
                if (bmp != null) {
                    downloadResult.set(IMAGE_DOWNLOAD_OK);
                } else {
                    downloadResult.set(IMAGE_DOWNLOAD_ERROR);
                }
                semaphore.release();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                if (file.exists()) {
                    file.delete();
                }
                // The timeout type is read from the cause of the throwable, not from the throwable
                // itself.
                if (throwable.getCause() instanceof ConnectTimeoutException || throwable.getCause() instanceof SocketTimeoutException) {
                    downloadResult.set(IMAGE_DOWNLOAD_TIMEOUT);
                } else {
                    downloadResult.set(IMAGE_DOWNLOAD_ERROR);
                }
                semaphore.release();
            }
        };

        // Use synchronous mode
        responseHandler.setUseSynchronousMode(true);
        client.get(context, url, responseHandler);

        try {
            // Await for the callback methods to finish
            semaphore.acquire();
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted, not waiting for download to finish");
        }

        return downloadResult.get();
    }

    @Override
    public String getProviderType(){
        return TAG;
    }

    /**
     * Builds one meta-tile by compositing all visible layers into a meta-sized bitmap, then slices
     * it into cached tiles.
     */
    class WMSWorkerTask implements Runnable {

        private final TileUrl metaTileUrl;
        private final OnTimeoutListener onTimeoutListener;

        public WMSWorkerTask(TileUrl metaTileUrl, OnTimeoutListener onTimeoutListener) {
            this.metaTileUrl = metaTileUrl;
            this.onTimeoutListener = onTimeoutListener;
        }

        /**
         * Cuts the meta tile bitmap into single tiles, caches them and notifies the callback.
         */
        private void sliceMetaTile(TileUrl metaTileUrl, Bitmap metaTileBitmap){
            if(isRecycled())
                return;
            Bitmap workBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
            for (int x = 0; x < metaTileSize; x++) {
                for (int y = 0; y < metaTileSize; y++) {
                    // Stops early when the provider is recycled, returning the bitmap to the pool
                    // first.
                    if(isRecycled()) {
                        TemporaryBitmapPool.getInstance().pushBitmap(workBitmap);
                        return;
                    }
                    // The one tile bitmap is reused for every tile, so it is cleared each time.
                    workBitmap.eraseColor(Color.TRANSPARENT);
                    TileUrl tileUrl = mapViewSettings.calculateTileUrlFromMetaTile(metaTileUrl, x, y, metaTileSize);
                    Canvas canvas = new Canvas(workBitmap);
                    // Shifting by the tile's offset puts that tile's part of the meta-tile at the
                    // origin. With tileSize 256, x=1 and y=0 draw at (-256, 0), so the quarter in
                    // column 1, row 0 fills workBitmap.
                    canvas.drawBitmap(metaTileBitmap, - x * tileSize, - y * tileSize, null);
                    putBitmapInCache(tileUrl, workBitmap);
                    sendCallbackUrlMessage(tileUrl);
                }
            }
            TemporaryBitmapPool.getInstance().pushBitmap(workBitmap);
        }

        /**
         * Looks up the meta-tile for this layer and CRS in the database cache, decoding into
         * tempBitmap. On a hit it draws the image over workBitmap with the layer's opacity;
         * returns whether it was found.
         */
        private boolean loadedFromDatabase(final TileUrl metaTileUrl, final MapLayer visibleWMSLayer, final Bitmap workBitmap, final Bitmap tempBitmap){
            boolean ret = false;
            Bitmap bmp = WMSDatabaseCache.getInstance().getTileFromDB(metaTileUrl, visibleWMSLayer.getLayer().getId(), epsg, tempBitmap);

            // If layer present in rendered meta-tile, put it in the workBitmap
            if (bmp != null) {
                Paint paint = new Paint();
                paint.setAlpha(convertAlphaValue(visibleWMSLayer.getOpacity()));
                Canvas canvas = new Canvas(workBitmap);
                canvas.drawBitmap(bmp, 0, 0, paint);
                if(DEBUG) Log.d(tag, "Tile " + metaTileUrl.toString() + " loaded from databse cache");
                ret = true;
            }
            return ret;
        }
        /**
         * Tries the CRS attempts in turn until one download succeeds, then draws the image left in
         * tempBitmap onto receivingWorkBitmap with the layer opacity. When every attempt fails, an
         * error tile is drawn into it instead. The request asks for the whole meta-tile, e.g. 256
         * x 2 = 512 pixels per side.
         */
        private void performSingleServerRequest(Context context, SyncHttpClient client, final MapLayer visibleWMSLayer, final MapExtent metaTileExtent, final Bitmap receivingWorkBitmap, final Bitmap tempBitmap){
            LayerWms wmsLayer = (LayerWms) visibleWMSLayer.getLayer().getData();
            WmsServer wmsServer = wmsLayer.getWmsServer();

            if (wmsServer != null) {
                String url;
                int downloadResult = IMAGE_DOWNLOAD_ERROR;
                int tries = 0;
                int triesWithTimeout = 0;

                int totalTileSize = tileSize * metaTileSize;

                // Trace: attempt 0 fails with an error and tries becomes 1. Attempt 1 times out
                // three times; triesWithTimeout reaches 3, above 2, so tries becomes 2. Attempt 2
                // fails, tries becomes 3 and the loop ends. At most nine requests are made per
                // layer.
                do {
                    url = prepareTileUrl(wmsLayer, metaTileExtent, totalTileSize, tries);

                    if (DEBUG) Log.d(tag, "Downloading from: " + url);

                    // Do the download task
                    downloadResult = downloadSingleTile(appContext, client, url, visibleWMSLayer.getLayer().getId(), epsg, metaTileUrl, tempBitmap);
                    // Timeouts are retried with the same attempt before moving to the next one
                    if (downloadResult == IMAGE_DOWNLOAD_TIMEOUT) {
                        // The listener hears of every timeout, including those that are retried.
                        onTimeoutListener.onServerTimeout(wmsServer.getName(), visibleWMSLayer.getName());
                        triesWithTimeout++;
                        if (triesWithTimeout > TIMEOUT_ATTEMPTS) {
                            tries++;
                            triesWithTimeout=0;
                        }

                        Log.i(TAG, "Timeout on " + url);
                    } else {
                        tries++;
                    }
                } while (downloadResult != IMAGE_DOWNLOAD_OK && tries < WMS_DOWNLOAD_ATTEMPTS);

                if (downloadResult == IMAGE_DOWNLOAD_OK) {
                    Paint paint = new Paint();
                    paint.setAlpha(convertAlphaValue(visibleWMSLayer.getOpacity()));
                    Canvas canvas = new Canvas(receivingWorkBitmap);
                    canvas.drawBitmap(tempBitmap, 0, 0, paint);
                } else { // Error drawing on server errors and on timeouts
                    ErrorTileGenerator.drawErrorTile(context, receivingWorkBitmap);
                }
            } else {
                Log.e(tag, "No WMS server specified, quitting");
            }
        }

        /**
         * Each layer is loaded from the database cache or, when not offline, downloaded, so in
         * offline mode uncached layers are left out of the meta-tile. One HTTP client serves all
         * layers of the task. tempBitmap goes back to the pool before slicing, since only
         * workBitmap is needed there. removeTask runs last, so the meta-tile can be requested
         * again.
         */
        @Override
        public void run() {
            if(isRecycled())
                return;
            Log.d(tag, "start creating: " + metaTileUrl.getUrlString());
            final MapExtent metaTileExtent = mapViewSettings.calculateExtentOfMetaTile(metaTileUrl, metaTileSize);
            final Bitmap workBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize * metaTileSize, tileSize * metaTileSize);
            // Decode target for one layer's cached or downloaded image before it is blended into
            // workBitmap.
            final Bitmap tempBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize * metaTileSize, tileSize * metaTileSize);
            SyncHttpClient client = new SyncHttpClient();
            client.setMaxRetriesAndTimeout(MAX_DOWNLOAD_TRIALS_COUNT, CONNECTION_TIMEOUT_DEFAULT);
            for(MapLayer visibleWMSLayer: visibleWMSLayers){
                if(isRecycled())
                    break;
                if(!loadedFromDatabase(metaTileUrl, visibleWMSLayer, workBitmap, tempBitmap) && !isOfflineMode()) {
                    //if not loaded from the database, try downloading
                    performSingleServerRequest(appContext, client, visibleWMSLayer, metaTileExtent, workBitmap, tempBitmap);
                }
            }
            TemporaryBitmapPool.getInstance().pushBitmap(tempBitmap);
            sliceMetaTile(metaTileUrl, workBitmap);
            TemporaryBitmapPool.getInstance().pushBitmap(workBitmap);
            removeTask(metaTileUrl);

        }
    }
}
