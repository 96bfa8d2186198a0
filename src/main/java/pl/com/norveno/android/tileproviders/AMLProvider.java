/*
 * Supplies vector map tiles for the non-editable vector layers of one map, on top of
 * BaseVectorTileProvider's worker pool and memory cache. The constructor queries the map's visible
 * vector layers, loads each layer's data, keeps those whose LayerVector is not editable and builds
 * the style holder from only those. shouldBeInstantiated applies the same test without building
 * anything. Rendered and empty tiles go into the in-memory cache and are also handed to
 * VectorCacheWorker for the database, while database lookups go through the VectorDatabaseCache
 * singleton, all keyed by the inherited currentMapId.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorCacheWorker;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

public class AMLProvider extends BaseVectorTileProvider {
    private static final String TAG = AMLProvider.class.getSimpleName();
    final static boolean DEBUG = false;

    /**
     * Visible vector layers of the map whose data is not editable, in query order; filled once in
     * the constructor and returned by getMapLayers.
     */
    private final List<MapLayer> amlLayers;

    public AMLProvider(Context appContext, MetaDatabaseHelper helper,
                       int queueSize, int maxThreads, long keepAliveTime,
                       TimeUnit keepAliveTimeUnits, BlockingQueue<Runnable> workQueue,
                       RejectedExecutionHandler executionHandler,
                       MapViewSettings mapSettings,
                       TileProviderCallbackHandler callback,
                       int mapId,
                       int layerCacheSize) {
        super(appContext, queueSize, maxThreads, keepAliveTime,
                keepAliveTimeUnits, workQueue, executionHandler, mapSettings, callback, layerCacheSize);

        amlLayers = new ArrayList<>();
        try {
            List<MapLayer> all = QueryHelper.getVisibleMapLayersByType(helper, mapId, Layer.LayerType.VECTOR);
            for (MapLayer layer : all) {
                // The result of getLayerData is not used; the call populates the layer's data
                // before getData() is read and cast to LayerVector below.
                QueryHelper.getLayerData(helper, layer.getLayer());
                LayerVector layerVector = (LayerVector) layer.getLayer().getData();
                if (!layerVector.isEditable()) {
                    amlLayers.add(layer);
                    Log.d(AMLProvider.class.getSimpleName(), "Adding layer " + layer.getName());
                }
            }
            // The inherited style holder is built only from the kept layers, so editable layers
            // get no rules from this provider.
            styleHolder = new MapLayerStyleHolder(appContext, helper,
                    amlLayers, mapSettings.metrics);
        } catch (SQLException e) {
            // A query failure makes construction fail with an unchecked exception that carries
            // only the SQL message.
            throw new IllegalStateException("Cannot instantiate AMLProvider due to layer list error: " + e.getMessage());
        }

    }


    /**
     * Returns true as soon as one visible vector layer of the map is non-editable, using the same
     * query and test as the constructor. On a query failure it logs the error and returns false,
     * so a database error means no provider is wanted.
     */
    protected static boolean shouldBeInstantiated(MetaDatabaseHelper helper, int mapId) {
        boolean result = false;
        try {
            LayerVector layerVector;
            List<MapLayer> all = QueryHelper.getVisibleMapLayersByType(helper, mapId, Layer.LayerType.VECTOR);
            for (MapLayer mapLayer : all) {
                QueryHelper.getLayerData(helper, mapLayer.getLayer());
                layerVector = (LayerVector) mapLayer.getLayer().getData();
                if (!layerVector.isEditable()) {
                    result = true;
                    break;
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "Cannot check if AMLProvider is needed: " + e.getMessage());
        }

        return result;
    }

    @Override
    protected TreeMap<TileUrl, JniBitmapHolder> getTilesFromDbCache(List<TileUrl> toGetFromDb) {
        return VectorDatabaseCache.getInstance().getTilesArray(toGetFromDb, currentMapId);
    }

    @Override
    public void putBitmapInCache(TileUrl url, Bitmap bmp) {
        // The bitmap is wrapped once, and the same holder goes into the memory cache and to the
        // database writer.
        JniBitmapHolder holder = new JniBitmapHolder(bmp);
        super.putHolderInCache(url, holder);
        VectorCacheWorker.saveToDatabase(currentMapId, url, holder);
    }

    @Override
    public void putEmptyTileInCache(TileUrl url) {
        // Empty tiles are recorded in both the memory cache and the database for the current map.
        super.putEmptyTileInCache(url);
        VectorCacheWorker.saveEmptyTileToDatabase(currentMapId, url);
    }

    @Override
    protected String getUrlMapType() {
        return "AML";
    }


    @Override
    protected List<MapLayer> getMapLayers() {
        return amlLayers;
    }


    @Override
    protected boolean isTileInDbCache(TileUrl tileUrl) {
        // Database lookups are scoped by currentMapId, so the same TileUrl under another map is a
        // different entry.
        return VectorDatabaseCache.getInstance().isTileInDB(tileUrl, currentMapId);
    }

    @Override
    protected JniBitmapHolder getTileDataFromDbCache(TileUrl tileUrl) {
        return VectorDatabaseCache.getInstance().getTileFromDB(tileUrl, currentMapId);
    }

    @Override
    protected boolean hasDBCache() {
        return true;
    }

    @Override
    public String getProviderType() {
        return AMLProvider.class.getSimpleName();
    }
}
