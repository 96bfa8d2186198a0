/*
 * Renders top-level vector layers onto meta-tile bitmaps in background workers. These are the
 * measurement layers, the current record selection and the visible go-to objects. addWorkerTask
 * turns a tile request into its meta-tile URL and starts a worker only when that URL is not
 * already queued. Each worker draws the measurement layers in list order, then their labels, the
 * selection polygons and the go-to geometries with their own labels, and finally slices the
 * bitmap. Measurement layers and style rules are fixed at construction, while the selection and
 * go-to objects are read anew on every render.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.EmptyDrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectsService;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.mapview.drawings.MapViewGotoPointDrawing;
import pl.com.norveno.android.sld.Rule;

/**
 * Provider for all top-level layers, such as measurements, featured objects, go-to objects etc.
 */
public class TopLayerVectorProvider extends BaseVectorTileProvider {
    public static final String TAG = TopLayerVectorProvider.class.getSimpleName();
    static final boolean DEBUG = false;

    private final int FEATURED_VECTORS_MAP_LAYER_ID = -1; // fixed map layer id used when drawing featured and go-to vectors

    private final SelectionLayerManager selectionLayerManager;
    /**
     * Loaded once in the constructor, so later database changes are not picked up by this
     * instance.
     */
    private final List<MapLayer> measurementLayers;
    private List<Rule> featuredStyleRules;
    private List<Rule> gotoStyleRules;

    protected TopLayerVectorProvider(Context c, MetaDatabaseHelper helper, SelectionLayerManager selectionLayerManager,
            int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit timeUnit, BlockingQueue<Runnable> workQueue,
            RejectedExecutionHandler executionHandler, int currentMapId, MapViewSettings mapViewSettings,
            TileProviderCallbackHandler mapViewCallback, int layerCacheSize) {
        super(c, corePoolSize, maxPoolSize, keepAliveTime, timeUnit, workQueue, executionHandler, mapViewSettings,
                mapViewCallback, layerCacheSize);
        // Go-to rules are assigned before the try, so they do not depend on the measurement query
        // succeeding.
        gotoStyleRules = MapViewGotoPointDrawing.getGoToDrawingRules(c);
        this.selectionLayerManager = selectionLayerManager;
        try {
            // Uses the same query arguments as shouldBeInstantiated, so the instantiation check
            // and the drawn layers agree.
            measurementLayers = QueryHelper.getMeasurementMapLayers(helper, true, false);
            // styleHolder is an inherited field, built here from the same measurement layers and
            // the display metrics.
            styleHolder = new MapLayerStyleHolder(c, helper, measurementLayers, mapViewSettings.metrics);
            // Selected records are drawn with a single rule whose only symbolizer is the selection
            // manager's polygon style.
            Rule rule = new Rule();
            rule.addPolygonSymbolizer(selectionLayerManager.createPolygonSymbolizer());
            featuredStyleRules = Arrays.asList(rule);
        } catch (SQLException e) {
            // A failed layer query makes construction fail instead of leaving a provider without
            // layers.
            throw new IllegalStateException("Cannot instantiate MeasurementProvider due to layer list error: "
                    + e.getMessage());
        }
    }

    /**
     * To indicate whether all assumptions are met for instantiating the provider.
     * 
     * @return if the provider should be instantiated
     */
    protected static boolean shouldBeInstantiated(MetaDatabaseHelper helper, int currentMapId) {
        try {
            // Returns true only when at least one measurement layer exists.
            return !QueryHelper.getMeasurementMapLayers(helper, true, false).isEmpty();
        } catch (SQLException e) {
            // On a query failure the error is logged and false is returned, so no provider is
            // created.
            Log.e(tag, "Cannot check if MeasurementProvider is needed: " + e.getMessage());
        }
        return false;
    }

    @Override
    protected String getUrlMapType() {
        return "AML_MEASURE";
    }

    @Override
    protected List<MapLayer> getMapLayers() {
        return measurementLayers;
    }

    @Override
    protected boolean hasDBCache() {
        return false;
    }

    @Override
    public String getProviderType() {
        return TAG;
    }

    @Override
    public boolean addWorkerTask(TileUrl tileUrl) {
        // A recycled provider accepts no work and reports that no task was added.
        if (isRecycled())
            return false;

        // Requests that map to the same meta-tile URL share one queue entry, so one render serves
        // all tiles inside it.
        tileUrl = mapViewSettings.calculateTileUrlOfMetaTile(tileUrl);
        boolean taskAdded = putTaskIfNotInQueue(tileUrl);
        if (taskAdded) {
            TopLayerVectorWorker newWorker = new TopLayerVectorWorker(tileUrl);
            execute(newWorker);
        }
        // False means the meta tile was already queued or the provider is recycled.
        return taskAdded;
    }

    private class TopLayerVectorWorker extends BaseVectorTileProvider.VectorWorkerTask {

        public TopLayerVectorWorker(TileUrl metaTileUrl) {
            super(metaTileUrl);
        }

        @Override
        public void run() {
            // The map CRS is read when the worker runs, not when the task was queued.
            int mapSrid = AppProperties.getInstance().getSelectedMapCrs();

            // The bitmap is square, e.g. 256-pixel tiles with a meta size of 2 give 512 x 512.
            int metaBmpSize = tileSize * metaTileSize;
            MapExtent tileExtent = mapViewSettings.calculateExtentOfMetaTile(metaTileUrl);
            Bitmap bmp = tempBitmapPool.pullOrCreateBitmap(metaBmpSize, metaBmpSize);
            boolean isAnythingDrawnToTile = false;
            int zoomScale = mapViewSettings.getScaleIndex();
            List<AMLGeometriesWithLabels> geometriesWithLabel = new ArrayList<AMLGeometriesWithLabels>();

            // One crop context is shared by the measurement, selection and go-to passes for this
            // meta tile.
            GeometryCropContext geometryCropContext = new GeometryCropContext(tileExtent);

            Canvas canvas = new Canvas(bmp);
            MapPerspective mapPerspective = new MapPerspective(tileExtent, canvas.getWidth(), canvas.getHeight());

            // Cancelled before any drawing: the queue entry is released so the tile can be
            // requested again.
            if (isCancelled()) {
                removeTask(metaTileUrl);
                return;
            }
            try {
                // The scale is derived from bitmap width, xdpi, extent and CRS, and the int cast
                // truncates it. A bad CRS or argument surfaces here as an exception caught below.
                int selectedMeasurementScale = (int) AMLTileRenderer.countScale(bmp.getWidth(),
                        xdpi, tileExtent, mapSrid);

                // Layers are drawn in list order, so later layers paint over earlier ones, and
                // cancellation is checked before each layer.
                for (MapLayer mapLayer : getMapLayers()) {
                    if (isCancelled())
                        throw new AMLTileRenderer.DoNotContinueException();
                    // |= keeps the flag true once any layer has drawn; labels are only collected
                    // into geometriesWithLabel at this stage.
                    isAnythingDrawnToTile |= drawGeometriesOnTile(selectedMeasurementScale, zoomScale, mapLayer,
                            mapSrid, canvas, mapPerspective, geometriesWithLabel, geometryCropContext);
                }
                // Labels are drawn after every layer so they sit above all measurement geometries,
                // and skipped when nothing was drawn.
                if (isAnythingDrawnToTile) {
                    tileRenderer.drawLabelsOnCanvas(canvas, mapPerspective, geometriesWithLabel, styleHolder);
                }

                // The selection query is skipped when nothing is selected, and the selection is
                // drawn over the measurement labels.
                if (!selectionLayerManager.isSelectionEmpty()) {
                    isAnythingDrawnToTile |= drawFeaturedVectorsOnTile(mapSrid, mapPerspective, canvas,
                            geometriesWithLabel, geometryCropContext);
                }
                // Go-to objects are drawn last, so they end up above everything else on the tile.
                isAnythingDrawnToTile |= drawGoToVectorsOnTile(mapSrid, mapPerspective, canvas, geometryCropContext);

                // A last cancellation check keeps a cancelled render from being sliced into tiles.
                if (isCancelled())
                    throw new AMLTileRenderer.DoNotContinueException();

                // Cuts the meta bitmap into tiles, passing along whether anything was drawn.
                sliceMetaTile(metaTileUrl, bmp, isAnythingDrawnToTile);
            } catch (AMLTileRenderer.DoNotContinueException doNotContinueException) {
                Log.w(TAG, "Interrupted top level vector drawing");
            } catch (NumberFormatException notANumberException) {
                Log.e(TAG, "Could not calculate scale - invalid EPSG");
            } catch (IllegalArgumentException illegalArgumentException) {
                Log.e(TAG, "Could not calculate scale");
            }

            // The bitmap goes back to the pool before the task is removed, after a slice or a
            // handled failure.
            tempBitmapPool.pushBitmap(bmp);
            removeTask(metaTileUrl);
        }

        /**
         * Draws the selected (featured) objects on a map tile bitmap.
         * 
         * @param epsg EPSG of the map
         * @param mapPerspective mapPerspective object
         * @param canvas where to draw
         * @param geometryCropContext context for cropping geometries
         * @return if anything was drawn
         * @throws AMLTileRenderer.DoNotContinueException
         */
        protected boolean drawFeaturedVectorsOnTile(int epsg, MapPerspective mapPerspective, Canvas canvas,
                List<AMLGeometriesWithLabels> geometriesWithLabel, GeometryCropContext geometryCropContext)
                throws AMLTileRenderer.DoNotContinueException {
            boolean notAnythingDrawnForLayer;

            DrawableGeometryIterator geometryIterator = null;
            try {
                // The finally block releases the iterator even when drawing throws the
                // cancellation exception.
                geometryIterator = getFeaturedGeometries(epsg, mapPerspective.getMapExtent(), geometryCropContext);
                notAnythingDrawnForLayer = tileRenderer.drawVectorsOnBitmap(FEATURED_VECTORS_MAP_LAYER_ID,
                        featuredStyleRules, geometriesWithLabel, geometryIterator, canvas, mapPerspective, this);
            } finally {
                if (geometryIterator != null) {
                    geometryIterator.cleanup();
                }
            }
            // The renderer reports "nothing drawn", so the result is negated to mean "something
            // drawn".
            return !notAnythingDrawnForLayer;
        }

        protected boolean drawGoToVectorsOnTile(int epsg, MapPerspective mapPerspective, Canvas canvas,
                                                     GeometryCropContext geometryCropContext)
                throws AMLTileRenderer.DoNotContinueException {
            // Starts true and becomes false at the first iterator that draws, after which the
            // check below keeps it false. E.g. results true, false, true end as false.
            boolean notAnythingDrawnOfAll = true;
            // Empty when no go-to objects are visible, so the loop does nothing.
            List<DrawableGeometryIterator> geometriesForFeaturedSelection = getGoToGeometries(epsg, mapPerspective.getMapExtent(), geometryCropContext);
            // A separate label list, so go-to labels are drawn with go-to rules only.
            List<AMLGeometriesWithLabels> geometriesWithLabel = new ArrayList<AMLGeometriesWithLabels>();

            int iteratorIndex = 0;
            for (DrawableGeometryIterator geometryIterator : geometriesForFeaturedSelection) {
                try {
                    boolean notAnythingDrawnForLayer = tileRenderer.drawVectorsOnBitmap(FEATURED_VECTORS_MAP_LAYER_ID,
                            gotoStyleRules, geometriesWithLabel, geometryIterator, canvas, mapPerspective, this);
                    if(notAnythingDrawnOfAll) {
                        notAnythingDrawnOfAll = notAnythingDrawnForLayer;
                    }
                } catch (AMLTileRenderer.DoNotContinueException doNotContinueException) {
                    // Iterators not yet drawn are released before stopping.
                    for (int i = iteratorIndex + 1; i < geometriesForFeaturedSelection.size(); i++) {
                        // Starts after iteratorIndex because the current iterator is released by
                        // finally. E.g. with 3 iterators and a failure at index 0, indices 1 and 2
                        // are cleaned here and 0 in finally.
                        DrawableGeometryIterator remainingIterator = geometriesForFeaturedSelection.get(i);
                        if (remainingIterator != null) {
                            remainingIterator.cleanup();
                        }
                    }
                    // Rethrown so run() aborts and skips slicing.
                    throw doNotContinueException;
                } finally {
                    if (geometryIterator != null) {
                        geometryIterator.cleanup();
                    }
                    // Incremented in finally so it tracks the for-each position on every pass.
                    iteratorIndex++;
                }
            }

            if (!notAnythingDrawnOfAll) {
                // Go-to labels are drawn only if some go-to geometry was drawn.
                tileRenderer.drawLabelsOnCanvasWithSingleRulesSet(canvas, mapPerspective, geometriesWithLabel, gotoStyleRules);
            }

            return !notAnythingDrawnOfAll;
        }

        /**
         * Gets iterator allowing to access data of current featured geometries. Returned iterator should be then closed.
         */
        private DrawableGeometryIterator getFeaturedGeometries(int targetEpsg, MapExtent bmpExtentInLayerCrs,
                                                               GeometryCropContext geometryCropContext) {
            // Selection info is read on each call, so a changed selection shows on the next
            // render.
            RecordSelectionInfo selectionInfo = selectionLayerManager.getSelectionInfo();
            if (selectionInfo != null) {
                return AMLDatabase.getInstance().getGeometriesFromRecordSelection(
                        selectionInfo.referencedTable, selectionInfo.referencedColumn,
                        selectionInfo.referencedCrs, selectionInfo.selectionId,
                        targetEpsg, bmpExtentInLayerCrs, geometryCropContext);
            }
            // With no selection an empty iterator is returned, so the caller's drawing and cleanup
            // still work unchanged.
            return new EmptyDrawableGeometryIterator();
        }

        private List<DrawableGeometryIterator> getGoToGeometries(int targetEpsg, MapExtent bmpExtentInLayerCrs, GeometryCropContext geometryCropContext) {
            // The database query is skipped entirely when the service reports no visible go-to
            // objects.
            if(MLasGotoObjectsService.getInstance().getVisibleObjectsCount() > 0) {
                return AMLDatabase.getInstance().getVisibleGoToGeometries(targetEpsg, bmpExtentInLayerCrs, geometryCropContext);
            }
            return new ArrayList<DrawableGeometryIterator>();
        }
    }
}
