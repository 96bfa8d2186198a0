/*
 * Downloads map tiles for a given extent into the local tile caches, from an initial scale up to
 * the map's maximum scale index, and reports progress and completion through local broadcasts.
 * onHandleIntent first counts the tiles of every visible non-vector, non-raster layer to fix the
 * progress total. It then walks scales and layers in order, submitting one worker per tile or
 * meta-tile to a pool sized to the CPU core count and waiting on a latch before moving on. Workers
 * skip tiles already in the cache, download the rest into pooled bitmaps, and bump a shared
 * counter. A static flag lets stopCreatingMap cancel the run, which workers and the layer loop
 * both check.
 */
package pl.com.norveno.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.loopj.android.http.SyncHttpClient;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.tileproviders.TMSProvider;
import pl.com.norveno.android.tileproviders.TemporaryBitmapPool;
import pl.com.norveno.android.tileproviders.WMSProvider;
import pl.com.norveno.android.tileproviders.WMTSProvider;

public class OfflineMapCreatorService extends IntentService {
	
	/**
	 * Possible actions - one can use those {@link String} values in
	 * {@link Intent}-s 'action' attribute
	 */
	public static final String CREATE_OFFLINE_MAP_ACTION = "map:createOfflineMap";
	/**
	 * Broadcast by publishFinish only when the run ends without being cancelled.
	 */
	public static final String OFFLINE_MAP_CREATED_ACTION = "map:offlineMapCreated";
	/**
	 * Broadcast once for each processed tile, including tiles that were already cached or lay
	 * above a layer's maximum zoom.
	 */
	public static final String PROGRESS_ACTION = "map:offlineMapProgress";
	
	/**
	 * Intent params (arguments) - one can use those {@link String} values as
	 * keys for:
	 * {@link Intent#getIntExtra(String, int)},
	 * {@link Intent#getParcelableExtra(String)},
	 * {@link Intent#hasExtra(String)}
	 * <p>
	 * 
	 * <u><b>CREATE_OFFLINE_MAP_ACTION</b></u>
	 * <p>
	 * params
	 * <ul>
	 * <li>{@value #INIT_SCALE_PARAM} - {@link Integer}, initial scale for which
	 * tiles should be downloaded (defaults to 0)
	 * <li>{@value #MAP_EXTENT_PARAM} - {@link MapExtent}, map extent (required)
	 * </ul>
	 * <p>
	 * 
	 * <u><b>OFFLINE_MAP_CREATED_ACTION</b></u>
	 * <p>
	 * params
	 * <ul>
	 * <li>{@value #CREATED_SUCCESSFULLY_PARAM} - {@link Boolean}, <code>true</code> if map has been created successfully
	 * </ul>
	 * <p>
	 * 
	 * <u><b>PROGRESS_ACTION</b></u>
	 * <p>
	 * params
	 * <ul>
	 * <li>{@value #TOTAL_TILES_PARAM} - {@link Long}, total number of tiles to download
	 * <li>{@value #CURRENT_TILE_PARAM} - {@link Long}, currently downloaded tile number
	 * </ul>
	 * 
	 */
	public static final String INIT_SCALE_PARAM = "initScale";
	public static final String MAP_EXTENT_PARAM = "mapExtent";
	public static final String CREATED_SUCCESSFULLY_PARAM = "createdSuccessfully";
	public static final String TOTAL_TILES_PARAM = "totalTiles";
	public static final String CURRENT_TILE_PARAM = "currentTile";
	
	/**
	 * Sum of TMS tiles plus WMS/WMTS meta-tiles over all scales and layers, fixed before any
	 * worker starts; for example, 4 TMS tiles and 1 WMS meta-tile at one scale add 5.
	 */
	private long totalTileCount = 0;
	/**
	 * Reset to true for each intent; any failed download or interrupted wait sets it to false, and
	 * nothing sets it back during the run.
	 */
	private AtomicBoolean allTilesDownloadedOk = new AtomicBoolean(true);
	
	/**
	 * Shared by all worker threads; a worker that returns early because of cancellation does not
	 * increment it.
	 */
	private AtomicLong currentTileNo = new AtomicLong(0);
	
	public OfflineMapCreatorService() {
		// TAG becomes the name of the IntentService worker thread.
		super(TAG);
	}

	/**
	 * Static so stopCreatingMap and isCurrentlyRunning work without a service instance; it is set
	 * at the start of a run and cleared at the end or on cancel.
	 */
	private static AtomicBoolean DOING_WORK = new AtomicBoolean();
	private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	
	private static final String TAG = OfflineMapCreatorService.class
			.getSimpleName();

	private MetaDatabaseHelper metaDatabaseHelper;

	/**
	 * The ORMLite helper is acquired once per service instance and cached, so the single
	 * releaseHelper in onDestroy matches it.
	 */
	private MetaDatabaseHelper getHelper() {
		if (metaDatabaseHelper == null) {
			metaDatabaseHelper = OpenHelperManager.getHelper(this,
					MetaDatabaseHelper.class);
		}
		return metaDatabaseHelper;
	}

	@Override
	public void onDestroy() {
		// Released only if it was acquired, and nulled so a second onDestroy does not release it
		// twice.
		if (metaDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			metaDatabaseHelper = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Makes up to three attempts, passing the attempt number to prepareTileUrl; a result code of 0
	 * means success. For example, two non-zero codes followed by 0 return true, while three
	 * non-zero codes return false.
	 */
	private boolean downloadWMSTile(SyncHttpClient client, int layerId,
			LayerWms layerWms, TileUrl metaTileUrl, MapExtent extent,
			Bitmap tempMetaTile, int metaTileSizePx) {
		int retries = 0;
		int rs;
		do {
			String tileUrl = WMSProvider.prepareTileUrl(layerWms, extent, metaTileSizePx, retries);
			rs = WMSProvider.downloadSingleTile(this, client, tileUrl, layerId, layerWms.getCrs(), metaTileUrl, tempMetaTile);
			retries++;
		} while (rs != 0 && retries < 3);
		return rs == 0;
	}
	
	/**
	 * Makes a single attempt; a result code of 0 counts as success.
	 */
	private boolean downloadTMSTile(SyncHttpClient client, int layerId,
			LayerTms layerTms, TileUrl tileUrl, MapViewSettings mapViewSettings, Bitmap tempTile) {
		String url = TMSProvider.prepareUrl(layerTms, tileUrl, mapViewSettings);
		int rs = TMSProvider.downloadSingleTile(client, url, tileUrl, layerId, layerTms, mapViewSettings.tileSize, tempTile);
		return rs == 0;
	}
	
	/**
	 * Makes a single attempt; the layer's CRS is passed as an int.
	 */
	private boolean downloadWMTSTile(SyncHttpClient client, int layerId,
			LayerWmts layerWmts, TileUrl metaTileUrl, MapViewSettings mapViewSettings, Bitmap tempMetaTile) {
		String url = WMTSProvider.prepareWmtsUrl(layerWmts, metaTileUrl, mapViewSettings);
		int rs = WMTSProvider.downloadSingleTile(this, client, url, layerId, layerWmts.getCrs().intValue(), metaTileUrl, tempMetaTile);
		return rs == 0;
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Only CREATE_OFFLINE_MAP_ACTION is handled; the map extent is the one required extra.
		if (!CREATE_OFFLINE_MAP_ACTION.equals(intent.getAction())) {
			Log.w(TAG, "Invalid intent action, ignoring");
			return;
		}
		if (!intent.hasExtra(MAP_EXTENT_PARAM)) {
			Log.w(TAG, "Requred params missing, ignoring");
			return;
		}
		// Shared state is reset because the same service instance may handle several intents one
		// after another.
		DOING_WORK.set(true);
		currentTileNo.set(0);
		allTilesDownloadedOk.set(true);
		MapComponent mapComponent = MapComponent.getInstance();
		MapViewSettings mapViewSettings = mapComponent.getMapViewSettings();
		MapReferenceSystem mapRefSys = mapViewSettings.getMapReferenceSystem();
		int initScale = intent.getIntExtra(INIT_SCALE_PARAM, 0);
		MapExtent mapExtent = intent.getParcelableExtra(MAP_EXTENT_PARAM);

		SyncHttpClient client = new SyncHttpClient();
		
		try {
			// get layers to download: visible, not vector & not raster layers
			List<MapLayer> mapLayers = QueryHelper
					.getVisibleNonVectorNonRasterLayers(getHelper());
			
			// count tiles first
			totalTileCount = 0;
			// The counting pass follows the same rules as the download pass: TMS and WMTS layers
			// count only up to their zoomMax, and the remaining layers count meta-tiles at every
			// scale.
			for (int scale = initScale; scale <= mapRefSys.getMaxScaleIndex(); scale++) {
				for (MapLayer mapLayer : mapLayers) {
					QueryHelper.getLayerData(getHelper(), mapLayer.getLayer());
					if (Layer.LayerType.TMS.toString().equals(
							mapLayer.getLayer().getType())) {
						LayerTms layerTms = (LayerTms) mapLayer.getLayer().getData();
						if (scale <= layerTms.getZoomMax()) {
							totalTileCount += mapViewSettings
									.calculateTileCountForExtentAndScale(
											mapExtent, scale);
						}
					} else {
						// A meta-tile is twice the tile size per side; with 256 px tiles it is 512
						// px.
						int metaTileFactor = 2;
						int metaTileCount = mapViewSettings
								.calculateMetaTileCountForExtentAndScale(mapExtent,
										scale, mapViewSettings.tileSize * metaTileFactor);
						if (Layer.LayerType.WMTS.toString().equals(mapLayer.getLayer().getType())) {
							LayerWmts layerWmts = (LayerWmts) mapLayer.getLayer().getData();
							if (scale <= layerWmts.getZoomMax()) {
								totalTileCount += metaTileCount;
							}
						} else {
							totalTileCount += metaTileCount;
						}
					}
				}
			}
			
			int metaTileFactor = 2;
			int metaTileSizePx = mapViewSettings.tileSize * metaTileFactor;
			
			// Core and max sizes are equal and the queue is unbounded, so execute queues every
			// task and the keep-alive time never applies.
			ExecutorService executorService = new ThreadPoolExecutor(
			    NUMBER_OF_CORES,       // Core pool size
			    NUMBER_OF_CORES,       // Max pool size
			    1,                     // Keep-alive time of idle threads
			    TimeUnit.SECONDS,
			    new LinkedBlockingQueue<Runnable>());
			
			// iterate over all scales ...
			for (int scale = initScale; scale <= mapRefSys.getMaxScaleIndex(); scale++) {
				// ... and over all layers
				for (MapLayer mapLayer : mapLayers) {
					// Cancellation is checked between layers; workers already queued check the
					// flag themselves and only count down.
					if(!DOING_WORK.get()) {
						Log.d(TAG, "Dropping work!");
						executorService.shutdownNow();
						return;
					}
					try {
						if (Layer.LayerType.TMS.toString().equals(mapLayer.getLayer().getType())) {
							QueryHelper.getLayerData(getHelper(), mapLayer.getLayer());
							LayerTms layerTms = (LayerTms) mapLayer.getLayer().getData();
							if (scale <= layerTms.getZoomMax()) {
								List<TileUrl> tileUrls = mapViewSettings.calculateTileUrlsForExtentAndScale(mapExtent, scale);
								if (!tileUrls.isEmpty()) {
									// The latch is sized to the number of submitted workers, and
									// each worker counts down on both of its return paths, so
									// await returns once all of them have run.
									final CountDownLatch countDownLatch = new CountDownLatch(tileUrls.size());
									for (final TileUrl tileUrl : tileUrls) {
										executorService.execute(new DownloadTMSWorker(client, 
												mapLayer.getLayer().getId(), layerTms, tileUrl, mapViewSettings, countDownLatch));
									}
									// Waiting here finishes one layer at one scale before the next
									// starts, so the order of scales and layers is kept.
									countDownLatch.await();
								}
							}
						} else if (Layer.LayerType.WMS.toString().equals(mapLayer.getLayer().getType())) {
							QueryHelper.getLayerData(getHelper(), mapLayer.getLayer());
							LayerWms layerWms = (LayerWms) mapLayer.getLayer().getData();
							// WMS layers have no zoom limit here, so meta-tiles are fetched at
							// every scale.
							List<TileUrl> metaTileUrls = mapViewSettings
									.calculateMetaTileUrlsForExtentAndScale(
											mapExtent, scale, metaTileSizePx);
							if (!metaTileUrls.isEmpty()) {
								final CountDownLatch countDownLatch = new CountDownLatch(metaTileUrls.size());
								for (final TileUrl metaTileUrl : metaTileUrls) {
									executorService.execute(new DownloadWMSWorker(client, 
											mapLayer.getLayer().getId(), layerWms, metaTileUrl, mapViewSettings, countDownLatch));
								}
								countDownLatch.await();
							}
						} else if (Layer.LayerType.WMTS.toString().equals(mapLayer.getLayer().getType())) {
							QueryHelper.getLayerData(getHelper(), mapLayer.getLayer());
							LayerWmts layerWmts = (LayerWmts) mapLayer.getLayer().getData();
							if (scale <= layerWmts.getZoomMax()) {
								List<TileUrl> metaTileUrls = mapViewSettings.calculateMetaTileUrlsForExtentAndScale(
												mapExtent, scale, metaTileSizePx);
								if (!metaTileUrls.isEmpty()) {
									final CountDownLatch countDownLatch = new CountDownLatch(metaTileUrls.size());
									for (final TileUrl metaTileUrl : metaTileUrls) {
										executorService.execute(new DownloadWMTSWorker(client,
												mapLayer.getLayer().getId(), layerWmts,
												metaTileUrl, mapViewSettings, countDownLatch));
									}
									countDownLatch.await();
								}
							}
						}
					} catch (InterruptedException e) {
						// An interrupted wait marks the run as not fully successful and moves on
						// to the next layer.
						Log.e(TAG, "Error while waiting for "+ mapLayer.getName() + " to download");
						allTilesDownloadedOk.set(false);
					}
				}
			}
			// All latches have been awaited by this point, so this mainly stops the idle pool
			// threads.
			executorService.shutdownNow();
			// A run cancelled through stopCreatingMap sends no finish broadcast.
			if (DOING_WORK.get()) {
				publishFinish(allTilesDownloadedOk.get());
			}
		} catch (SQLException e) {
			// If the layer query fails, no finish broadcast is sent, and the flag is still cleared
			// below.
			Log.e(TAG, "Error retrieving layers to download");
		}
		// After this, isCurrentlyRunning reports false.
		DOING_WORK.set(false);
	}
	
	private void publishFinish(boolean successfull) {
		Intent intent = new Intent(OFFLINE_MAP_CREATED_ACTION);
		intent.putExtra(CREATED_SUCCESSFULLY_PARAM, successfull);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Called from worker threads; totalTileCount is written before any worker is submitted.
	 */
	private void publishProgress(long currentTile) {
		Intent intent = new Intent(PROGRESS_ACTION);
		intent.putExtra(CURRENT_TILE_PARAM, currentTile);
		intent.putExtra(TOTAL_TILES_PARAM, totalTileCount);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Only clears the flag, so the work stops at the next check in the layer loop or in a worker.
	 */
	public static void stopCreatingMap() {
		DOING_WORK.set(false);
	}

	public static boolean isCurrentlyRunning() {
		return DOING_WORK.get();
	}

	/**
	 * An inner class, so it updates the outer service's counters and uses its download helpers.
	 */
	private class DownloadTMSWorker implements Runnable {
		private final SyncHttpClient client;
		private final int layerId;
		private final LayerTms layerTms;
		private final TileUrl tileUrl;
		private final MapViewSettings mapViewSettings;
		private final CountDownLatch countDownLatch;
		
		public DownloadTMSWorker(SyncHttpClient client, int layerId,
				LayerTms layerTms, TileUrl tileUrl,
				MapViewSettings mapViewSettings,
				CountDownLatch countDownLatch) {
			super();
			this.client = client;
			this.layerId = layerId;
			this.layerTms = layerTms;
			this.tileUrl = tileUrl;
			this.mapViewSettings = mapViewSettings;
			this.countDownLatch = countDownLatch;
		}

		@Override
		public void run() {
			if (!DOING_WORK.get()) {
				countDownLatch.countDown();
				return;
			}
			// A tile above the layer's maximum zoom is not downloaded but still advances progress.
			if (tileUrl.getZoom() <= layerTms.getZoomMax()) {
				if (!TMSDatabaseCache.getInstance().isTileInDB(tileUrl, layerId)) {
					// The bitmap is borrowed from the pool and returned whether or not the
					// download succeeded.
					Bitmap tempTile = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(
							mapViewSettings.tileSize, mapViewSettings.tileSize);
					if (!downloadTMSTile(client, layerId, layerTms, tileUrl, mapViewSettings, tempTile)) {
						allTilesDownloadedOk.set(false);
					}
					TemporaryBitmapPool.getInstance().pushBitmap(tempTile);
				}
			}
			long currentTile = currentTileNo.incrementAndGet();
			publishProgress(currentTile);
			countDownLatch.countDown();
		}
		
	}
	
	private class DownloadWMSWorker implements Runnable {
		private final SyncHttpClient client;
		private final int layerId;
		private final LayerWms layerWms;
		private final TileUrl metaTileUrl;
		private final MapViewSettings mapViewSettings;
		private final CountDownLatch countDownLatch;
		
		public DownloadWMSWorker(SyncHttpClient client, int layerId,
				LayerWms layerWms, TileUrl metaTileUrl,
				MapViewSettings mapViewSettings,
				CountDownLatch countDownLatch) {
			super();
			this.client = client;
			this.layerId = layerId;
			this.layerWms = layerWms;
			this.metaTileUrl = metaTileUrl;
			this.mapViewSettings = mapViewSettings;
			this.countDownLatch = countDownLatch;
		}

		@Override
		public void run() {
			if (!DOING_WORK.get()) {
				countDownLatch.countDown();
				return;
			}
			// The cache lookup is keyed by meta-tile, CRS and layer id.
			if (!WMSDatabaseCache.getInstance().isTileInDB(metaTileUrl, layerWms.getCrs(), layerId)) {
				int metaTileFactor = 2;
				int metaTileSizePx = mapViewSettings.tileSize * metaTileFactor;
				// The meta-tile's extent becomes the bounding box of the WMS request.
				MapExtent extent = mapViewSettings.calculateExtentOfMetaTile(
						metaTileUrl, metaTileFactor);
				Bitmap tempMetaTile = TemporaryBitmapPool.getInstance()
						.pullOrCreateBitmap(metaTileSizePx, metaTileSizePx);
				if (!downloadWMSTile(client, layerId, layerWms, metaTileUrl, extent,
						tempMetaTile, metaTileSizePx)) {
					allTilesDownloadedOk.set(false);
				}
				TemporaryBitmapPool.getInstance().pushBitmap(tempMetaTile);
			}
			long currentTile = currentTileNo.incrementAndGet();
			publishProgress(currentTile);
			countDownLatch.countDown();
		}
		
	}
	
	private class DownloadWMTSWorker implements Runnable {
		private final SyncHttpClient client;
		private final int layerId;
		private final LayerWmts layerWmts;
		private final TileUrl metaTileUrl;
		private final MapViewSettings mapViewSettings;
		private final CountDownLatch countDownLatch;
		/**
		 * The meta-tile size in pixels is computed once, in the constructor.
		 */
		private final int metaTileSizePx;
		
		public DownloadWMTSWorker(SyncHttpClient client, int layerId,
				LayerWmts layerWmts, TileUrl metaTileUrl,
				MapViewSettings mapViewSettings,
				CountDownLatch countDownLatch) {
			super();
			this.client = client;
			this.layerId = layerId;
			this.layerWmts = layerWmts;
			this.metaTileUrl = metaTileUrl;
			this.mapViewSettings = mapViewSettings;
			int metaTileFactor = 2;
			this.metaTileSizePx = mapViewSettings.tileSize * metaTileFactor;
			this.countDownLatch = countDownLatch;
		}

		@Override
		public void run() {
			if (!DOING_WORK.get()) {
				countDownLatch.countDown();
				return;
			}
			if (metaTileUrl.getZoom() <= layerWmts.getZoomMax()) {
				if (!WMTSDatabaseCache.getInstance().isTileInDB(metaTileUrl, layerWmts.getCrs(), layerId)) {
					Bitmap tempMetaTile = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(
							metaTileSizePx, metaTileSizePx);
					if (!downloadWMTSTile(client, layerId, layerWmts, metaTileUrl, mapViewSettings, tempMetaTile)) {
						allTilesDownloadedOk.set(false);
					}
					TemporaryBitmapPool.getInstance().pushBitmap(tempMetaTile);
				}
			}
			long currentTile = currentTileNo.incrementAndGet();
			publishProgress(currentTile);
			countDownLatch.countDown();
		}
		
	}

}
