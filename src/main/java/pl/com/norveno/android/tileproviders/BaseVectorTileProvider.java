/*
 * Renders vector map layers into meta tiles on the pool's worker threads and slices each meta tile
 * into individual tiles in the layer cache. addWorkerTask maps a tile url to its meta tile,
 * dedupes it by id and runs a VectorWorkerTask. That task first tries to load every tile of the
 * meta tile from the subclass's DB cache hooks. Otherwise it draws each layer from getMapLayers
 * onto one pooled bitmap, then the labels, then slices the bitmap into tiles with one url callback
 * per tile. currentlyRunning is maintained in beforeExecute and afterExecute so that clearTasks
 * can cancel tasks already taken by a worker.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jsqlite.VectorDatabase;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.DrawableGeometryIterator;
import pl.com.norveno.android.amldata.GeometryCropContext;
import pl.com.norveno.android.drawing.AMLGeometriesWithLabels;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.commons.MapPerspective;
import pl.com.norveno.android.sld.Rule;

public abstract class BaseVectorTileProvider extends BaseTileProvider {

	/**
	 * Iterating this synchronized set requires holding its monitor, which clearTasks does.
	 */
	protected final Set<Runnable> currentlyRunning = Collections.synchronizedSet(new HashSet<Runnable>());
	protected final int currentMapId;
	protected final float xdpi;
	protected final TemporaryBitmapPool tempBitmapPool;
	protected final MapReferenceSystem mapRefSys;

	protected MapLayerStyleHolder styleHolder;

	/**
	 * Shadows the base class field with the same value from mapViewSettings.
	 */
	protected final int tileSize;
	protected final int metaTileSize;

	protected final AMLTileRenderer tileRenderer;

	private static final String TAG 	= BaseVectorTileProvider.class.getSimpleName();
	protected static final boolean DEBUG 	= false;
	
	protected BaseVectorTileProvider(Context appContext, int corePoolSize,
			int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler,
			MapViewSettings mapViewSettings,
			TileProviderCallbackHandler callbackHandler, int layerCacheSize) {

		super(appContext, corePoolSize, maximumPoolSize, keepAliveTime, unit,
				workQueue, handler, mapViewSettings, callbackHandler, layerCacheSize);
		this.mapRefSys = mapViewSettings.getMapReferenceSystem();
		this.tileSize = mapViewSettings.tileSize;
		this.metaTileSize = mapViewSettings.metaTileSize;
		this.xdpi = mapViewSettings.xdpi;
		this.tempBitmapPool = TemporaryBitmapPool.getInstance();
		this.tileRenderer = new AMLTileRenderer();
		// The selected map id is captured once at construction, not read per task.
		this.currentMapId = AppProperties.getInstance().getSelectedMapId();
	}

	@Override
	protected void beforeExecute(Thread t, Runnable r) {
		// Added before the parent may block for a pause, so a task waiting to run can already be
		// cancelled by clearTasks.
		currentlyRunning.add(r);
		super.beforeExecute(t, r);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		currentlyRunning.remove(r);
	}

	@Override
	public void clearTasks()
	{
		// The parent clears pending ids. Tasks already taken by a worker are then flagged as
		// cancelled, while tasks still queued are untouched. A runnable of another type is only
		// logged.
		super.clearTasks();
		synchronized (currentlyRunning) {
			for(Runnable task : currentlyRunning)
			{
				try{
					VectorWorkerTask workerTask = (VectorWorkerTask) task;
					workerTask.cancel();
				}catch(ClassCastException e){
					Log.e(TAG, "Invalid task on queue, unable to cancel");
				}
			}
		}
	}

	protected abstract List<MapLayer> getMapLayers();
	protected abstract boolean hasDBCache();

	@Override
	public boolean addWorkerTask(TileUrl tileUrl) {
		// don't add tasks if provider was recycled
		if(isRecycled()) return false;
		// calculate meta tile url for given tileUrl
		TileUrl metaTileUrl = mapViewSettings.calculateTileUrlOfMetaTile(tileUrl);
		boolean wereTasksAdded = putTaskIfNotInQueue(metaTileUrl);
		if(wereTasksAdded)
			execute(new VectorWorkerTask(metaTileUrl));
		return wereTasksAdded;
	}

	/**
	 * Default hooks report no DB cache entries, so loadMetaTileFromDB fails on its first tile
	 * unless a subclass overrides them.
	 */
	protected boolean isTileInDbCache(TileUrl tileUrl){
		return false;
	}

	protected JniBitmapHolder getTileDataFromDbCache(TileUrl tileUrl){
		return null;
	}

	protected static double getLayerScaleRatio(MapExtent metaTileExtent,
			int mapCrs, int layerCrs, VectorDatabase db) {
		double metaTileWidth = 0.0f;
		// When the CRSs differ, the database measures the width across the extent's x range at
		// minY between the two systems. Otherwise the extent's own width is used directly.
		if(mapCrs != layerCrs)
		{
			metaTileWidth = db.get_meta_tile_width(metaTileExtent.getMinX(),
					metaTileExtent.getMaxX(), metaTileExtent.getMinY(), mapCrs, layerCrs);
		}
		else
		{
			metaTileWidth = metaTileExtent.getWidth();
		}
		return MapViewSettings.calculateResolutionFromMetaTileWidth(metaTileWidth);
	}

	protected class VectorWorkerTask implements Runnable {
		protected TileUrl metaTileUrl;

		/**
		 * Atomic because cancel is called from the clearTasks thread while the worker thread reads
		 * the flag.
		 */
		protected AtomicBoolean cancelled = new AtomicBoolean(false);

		public void cancel() {
			cancelled.set(true);
		}

		protected boolean isCancelled() {
			return isRecycled() || cancelled.get();
		}

		public VectorWorkerTask(TileUrl metaTileUrl) {
			this.metaTileUrl = metaTileUrl;
		}

		/**
		 * Drops the pending id when recycled or cancelled, but returns true only when recycled. A
		 * task that is only cancelled keeps going until an isCancelled check stops it.
		 */
		private boolean checkIfRecycled()
		{
			if(isRecycled() || cancelled.get())
				removeTask(metaTileUrl);
			return isRecycled();
		}

		@Override
		public void run() {
			if(checkIfRecycled()) return;
			// Rendering happens when there is no DB cache or when any tile of the meta tile is
			// missing from it; the whole meta tile is then redrawn.
			if(!hasDBCache() || !loadMetaTileFromDB(metaTileUrl))
			{
				int mapSrid = AppProperties.getInstance().getSelectedMapCrs();

				// For example, a tileSize of 256 and a metaTileSize of 4 give a 1024×1024 bitmap.
				int metaBmpSize = tileSize * metaTileSize;
				MapExtent extent = mapViewSettings.calculateExtentOfMetaTile(this.metaTileUrl);
				Bitmap targetBitmap = tempBitmapPool.pullOrCreateBitmap(metaBmpSize, metaBmpSize);

				boolean tileNonEmpty = false;

				List<AMLGeometriesWithLabels> geometriesWithLabel = new ArrayList<AMLGeometriesWithLabels>();
				GeometryCropContext geometryCropContext = new GeometryCropContext(extent);

				Canvas canvas = new Canvas(targetBitmap);
				MapPerspective mapPerspective = new MapPerspective(extent, canvas.getWidth(), canvas.getHeight());

				if(checkIfRecycled()) return;

				try
				{
					//Canvas calculations
					int scale = (int) AMLTileRenderer.countScale(targetBitmap.getWidth(), xdpi, extent, mapSrid );
					//iteration for every given layer
					for (MapLayer mapLayer : getMapLayers())
					{
						if(isCancelled())
							throw new AMLTileRenderer.DoNotContinueException();

						double layerScaleRation = getLayerScaleRatio(extent, mapSrid, ((LayerVector) mapLayer.getLayer().getData()).getCrs(), AMLDatabase.getInstance());
						// The |= means one layer that draws something marks the whole meta tile as
						// non-empty.
						tileNonEmpty |= drawGeometriesOnTile(scale, layerScaleRation, mapLayer, mapSrid, canvas, mapPerspective, geometriesWithLabel, geometryCropContext);
					}
					if(tileNonEmpty)
					{
						// Labels are drawn after all layers so they sit above every layer's
						// geometry.
						tileRenderer.drawLabelsOnCanvas(canvas, mapPerspective, geometriesWithLabel, styleHolder);
					}

					sliceMetaTile(metaTileUrl, targetBitmap, tileNonEmpty);
				}
				catch(AMLTileRenderer.DoNotContinueException e)
				{
					Log.w(TAG, "Thread interrupted, drawing skipped");
				}
				catch(NumberFormatException e)
				{
					Log.e(TAG, "Could not calculate scale - invalid EPSG");
				}
				catch (IllegalArgumentException e)
				{
					Log.e(TAG, "Could not calculate scale");
					e.printStackTrace();
				}

				// Reached on the normal path and after each caught exception.
				tempBitmapPool.pushBitmap(targetBitmap);
			}
			// Removing the id may send LAST_TASK_REMOVED when it was the last pending task.
			removeTask(this.metaTileUrl);
		}

		protected boolean drawGeometriesOnTile(int scale, double layerScaleRatio,
				MapLayer layer, int epsg, Canvas canvas, MapPerspective mapPerspective, List<AMLGeometriesWithLabels> geometriesWithLabel, GeometryCropContext geometryCropContext) throws AMLTileRenderer.DoNotContinueException
		{
			LayerVector layerVector = (LayerVector) layer.getLayer().getData();

			List<Rule> styleRules = styleHolder.getStyleRulesForLayer(layer.getId());
			DrawableGeometryIterator geometryIterator = null;

			boolean nothingWasDrawn;
			try
			{
				geometryIterator = tileRenderer.getGeometriesToDraw(layerScaleRatio, epsg,
						mapPerspective, styleRules, layerVector.getDataTableName(), layerVector, scale, geometryCropContext);

				nothingWasDrawn = tileRenderer.drawVectorsOnBitmap(layer.getId(), styleRules, geometriesWithLabel, geometryIterator,	canvas,	mapPerspective, this);

			}
			finally
			{
				// Cleanup also runs when drawing throws DoNotContinueException.
				if(geometryIterator != null)
					geometryIterator.cleanup();
			}

			// drawVectorsOnBitmap reports that nothing was drawn, so the result is inverted into
			// "something was drawn".
			return !nothingWasDrawn;
		}

		/**
		 * Loads all tiles of the meta tile from the DB cache.
		 * Returns false if the task was cancelled or a tile is missing in the DB cache.
		 */
		private boolean loadMetaTileFromDB(TileUrl metaTileUrl)
		{
			boolean result = false;
			for(int x=0; x < metaTileSize; x++)
			{
				for(int y=0; y < metaTileSize; y++)
				{
					// An early return gives false, but tiles loaded before the cancel or miss stay
					// in the layer cache and have already had their callbacks sent.
					if(isCancelled()) return result;
					TileUrl tileUrl = mapViewSettings.calculateTileUrlFromMetaTile(metaTileUrl, x, y);

					if(isTileInDbCache(tileUrl))
					{
						JniBitmapHolder holder = getTileDataFromDbCache(tileUrl);
						if(holder != null)
							putHolderInCache(tileUrl, holder);
						else
							putEmptyTileInCache(tileUrl);						
					}
					else
					{
						return result;
					}
					sendCallbackUrlMessage(tileUrl);
				}
			}
			return true;
		}

		protected void sliceMetaTile(TileUrl metaTileUrl, Bitmap bmp, boolean tileNonEmpty)
		{
			if(isCancelled())
				return;

			// One scratch bitmap serves every tile. It is erased after each put so the next tile
			// starts transparent, and it is returned to the pool on both exits.
			Bitmap croppedBitmap = tempBitmapPool.pullOrCreateBitmap(tileSize, tileSize);

			for(int x=0; x < metaTileSize; x++)
			{
				for(int y=0; y < metaTileSize; y++)
				{
					if(isCancelled())
					{
						tempBitmapPool.pushBitmap(croppedBitmap);
						return;
					}

					TileUrl tileUrl = mapViewSettings.calculateTileUrlFromMetaTile(metaTileUrl, x, y);

					if(tileNonEmpty)
					{
						Canvas croppedCanvas = new Canvas(croppedBitmap);
						// Shifting by the tile offset puts the matching region into the scratch
						// bitmap. For example, x=1, y=2 with tileSize 256 draws at (−256, −512),
						// so meta pixels [256,512)×[512,768) fill the tile.
						croppedCanvas.drawBitmap(bmp, -x*tileSize, -y*tileSize, null);
						putBitmapInCache(tileUrl, croppedBitmap);
						croppedBitmap.eraseColor(Color.TRANSPARENT);
					}
					else
					{
						// When no layer drew anything, every sub-tile is marked empty without
						// copying pixels.
						putEmptyTileInCache(tileUrl);
					}
					sendCallbackUrlMessage(tileUrl);
				}
			}
			tempBitmapPool.pushBitmap(croppedBitmap);
		}
	}
}
