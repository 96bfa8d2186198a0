/*
 * Renders map tiles by blending raster layers read from local raster databases. The constructor
 * loads the current map's visible raster layers and their data once. addWorkerTask starts a
 * RasterWorkerTask for a tile when putTaskIfNotInQueue accepts it. Each task draws every layer
 * that matches the map CRS and overlaps the tile onto one pooled bitmap, using the layer's
 * opacity. It then caches the result, sends the callback, returns the bitmap to the pool and
 * removes the task.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import jsqlite.RasterDatabase;
import jsqlite.TileImageType;

import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;

public class RasterProvider extends BaseTileProvider {
    static final boolean DEBUG = false;
    private static final String TAG = RasterProvider.class.getSimpleName();

    /**
     * Static, so it serialises raster reads across every RasterProvider instance, not just one. It
     * guards the open, get_raster, close sequence on db and the decoding of rasterBuffer, which
     * concurrent worker tasks would otherwise interleave.
     */
    private static final Object RASTER_BUFFER_LOCK = new Object();

    /**
     * Receives the encoded PNG that get_raster writes; only the first rasterDataSize bytes are
     * valid after a read. For a 256-pixel tile it holds 256 * 256 * 4 = 262144 bytes.
     */
    private byte[] rasterBuffer;
    /**
     * One database object shared by all tasks of this provider; it is opened and closed again for
     * every layer of every tile.
     */
    private final RasterDatabase db;

    /**
     * Filled once in the constructor, so tasks work from this snapshot of visible layers and their
     * data.
     */
    private List<MapLayer> visibleRasterLayers;

    private final int tileSize;
    private final int currentMapCrs;

    protected RasterProvider(Context appContext, MetaDatabaseHelper helper, int corePoolSize,
                             int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                             BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler, MapViewSettings mapViewSettings,
                             TileProviderCallbackHandler callbackHandler, int currentMapId,
                             int currentMapCrs, int layerCacheSize) {

        super(appContext, corePoolSize, maximumPoolSize, keepAliveTime, unit,
                workQueue, handler, mapViewSettings, callbackHandler,
                layerCacheSize);

        tileSize = mapViewSettings.tileSize;
        this.currentMapCrs = currentMapCrs;

        this.rasterBuffer = new byte[tileSize * tileSize * 4]; // big enough for 32 bits per pixel

        this.db = new RasterDatabase();

        // A SQL failure turns into IllegalStateException, so construction fails instead of leaving
        // a provider with no layer list.
        try {
            // Preload entire list of raster layers to be checked per requested tile extent
            this.visibleRasterLayers = QueryHelper.getVisibleMapLayersByType(helper, currentMapId, Layer.LayerType.RASTER);
            // The return value is not used; run() later reads each layer's data through
            // getLayer().getData() and casts it to LayerRaster.
            for (MapLayer mapLayer : visibleRasterLayers) {
                QueryHelper.getLayerData(helper, mapLayer.getLayer());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(
                    "Cannot instantiate WMSProvider due to layer list error: "
                            + e.getMessage());
        }
    }

    /**
     * True only when the map has at least one visible raster layer and the raster-layer feature is
     * not DISABLED; a SQL error is logged and gives false.
     */
    protected static boolean shouldBeInstantiated(MetaDatabaseHelper helper, int currentMapId) {
        try {
            return QueryHelper.getVisibleMapLayersByType(helper, currentMapId, Layer.LayerType.RASTER).size() != 0 &&
                    !(AppFeatures.getInstance().stateOfRasterLayers().equals(AppFeatureState.DISABLED));
        } catch (SQLException e) {
            Log.e(tag, "Cannot check if RasterProvider is needed: " + e.getMessage());

            return false;
        }
    }

    @Override
    protected boolean addWorkerTask(TileUrl tileUrl) {
        boolean result = putTaskIfNotInQueue(tileUrl);

        // A task is started only when the tile was newly queued, so a repeated request for a tile
        // already in the queue starts no second task.
        if (result == true) {
            execute(new RasterWorkerTask(tileUrl));
        }

        return result;
    }

    @Override
    protected String getUrlMapType() {
        return "RASTER";
    }

    @Override
    public String getProviderType() {
        return TAG;
    }

    class RasterWorkerTask implements Runnable {
        private TileUrl tileUrl;

        public RasterWorkerTask(TileUrl tileUrl) {
            this.tileUrl = tileUrl;
        }

        @Override
        public void run() {
            // A recycled provider does no work, and each later stage checks again because
            // recycling can happen while the task runs.
            if (isRecycled()) {
                return;
            }

            MapExtent extent = mapViewSettings.calculateExtentOfTile(tileUrl);

            // One Paint for all layers; its alpha is set again before each draw.
            Paint opacityPaint = new Paint();
            Bitmap bmpTile;

            // The pool returns a transparent ARGB_8888 bitmap. Layers are drawn in list order, so
            // later layers land on top of earlier ones.
            Bitmap baseBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);

            for (MapLayer mapLayer : visibleRasterLayers) {
                if (isRecycled()) {
                    break;
                }

                LayerRaster rasterData = (LayerRaster) mapLayer.getLayer().getData();
                MapExtent layerExtent = MapExtent.fromString(rasterData.getDataExtent());
                // Stays -1 when the read is skipped or throws, which keeps the decode step from
                // running.
                int rasterDataSize = -1;

                // Layers with no CRS, a different CRS, or an extent that misses the tile are
                // skipped entirely.
                if (rasterData.getCrs() != null && rasterData.getCrs().equals(currentMapCrs)
                        && MapExtent.intersects(extent, layerExtent)) {
                    bmpTile = null;

                    synchronized (RASTER_BUFFER_LOCK) {
                        try {
                            if (!isRecycled()) {
                                try {
                                    db.open(AppProperties.getInstance().getRasterDbPath(rasterData.getDbIndex()), 1);

                                    rasterDataSize = db.get_raster(rasterData.getDataTableName(), extent.getMinX(), extent.getMinY(), extent.getMaxX(), extent.getMaxY(),
                                            TileImageType.PNG, tileSize, tileSize, rasterBuffer);
                                } finally {
                                    // Runs even when get_raster throws, so the database is never
                                    // left open for the next layer.
                                    db.close();
                                }
                            }
                        } catch (jsqlite.Exception e) {
                            // A failed read only logs; the layer is skipped and the tile is still
                            // built from the remaining layers.
                            Log.e(BaseTileProvider.tag, "Error while retrieving raster: " + e.getMessage());
                        }

                        if (rasterDataSize > 0) {
                            // Decoding stays inside the lock because the next reader overwrites
                            // rasterBuffer.
                            bmpTile = BitmapFactory.decodeByteArray(rasterBuffer, 0, rasterDataSize);
                        }
                    }

                    if (bmpTile != null) {
                        if (!isRecycled()) {
                            opacityPaint.setAlpha(convertAlphaValue(mapLayer.getOpacity()));

                            Canvas baseCanvas = new Canvas(baseBitmap);
                            baseCanvas.drawBitmap(bmpTile, 0, 0, opacityPaint);
                        }

                        // The decoded layer bitmap is freed whether or not it was drawn.
                        bmpTile.recycle();
                    }
                }
            }

            if (!isRecycled()) {
                if (baseBitmap != null) {
                    putBitmapInCache(tileUrl, baseBitmap);
                } else {
                    putEmptyTileInCache(tileUrl);
                }

                sendCallbackUrlMessage(tileUrl);
            }

            // The base bitmap goes back to the pool on every path, including when the provider was
            // recycled mid-task.
            TemporaryBitmapPool.getInstance().pushBitmap(baseBitmap);

            removeTask(tileUrl);
        }
    }
}
