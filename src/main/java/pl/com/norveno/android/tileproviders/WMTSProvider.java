/*
 * Supplies map tiles for the single visible WMTS layer by fetching 2×2 blocks of tiles (meta
 * tiles) and cutting them into individual cached tiles. addWorkerTask maps each requested tile to
 * its meta tile and runs a WMTSWorkerTask on the inherited executor. The worker tries the database
 * cache first and, outside offline mode, downloads through prepareWmtsUrl and downloadSingleTile.
 * It then applies layer opacity or draws an error tile, and slices the result into per-tile cache
 * entries with a callback for each. Zoom levels marked virtual reuse the parent meta tile at the
 * layer's maximum zoom, and parentTileLock keeps only one worker on a given parent at a time.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.conn.ConnectTimeoutException;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.WMTSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;

public class WMTSProvider extends BaseTileProvider {
	
	private static final String TAG = WMTSProvider.class.getSimpleName();
	static final boolean DEBUG = false;
	
	private static final String LAYER_REQUEST_PARAM = "Layer";
	private static final String TILE_MATRIX_SET_PARAM = "TileMatrixSet";
	private static final String TILE_MATRIX_PARAM = "TileMatrix";
	private static final String TILE_COL_PARAM = "TileCol";
	private static final String TILE_ROW_PARAM = "TileRow";
	public static final int IMAGE_DOWNLOAD_OK = 0;
	public static final int IMAGE_DOWNLOAD_TIMEOUT = 1;
	public static final int IMAGE_DOWNLOAD_ERROR = 2;
	
	/**
	 * Fixed GetTile query parameters appended to every request URL; as a HashMap, their order in
	 * the URL is not defined.
	 */
	private static Map<String,String> GET_MAP_QUERY_PARAMS = new HashMap<String, String>();
	static {
		GET_MAP_QUERY_PARAMS.put("REQUEST", "GetTile");
		GET_MAP_QUERY_PARAMS.put("SERVICE", "WMTS");
		GET_MAP_QUERY_PARAMS.put("VERSION", "1.0.0");
		GET_MAP_QUERY_PARAMS.put("FORMAT", "image/png");
		GET_MAP_QUERY_PARAMS.put("Style", "");
	}

	/**
	 * With 2 and a 256 px tile, one server request covers 2×2 tiles in a 512×512 bitmap.
	 */
	public static final int     WMTS_META_TILE_SIZE = 2; //size in tiles x size in tiles
	
	private static final String HTTP_PREFIX = "http://"; 

	private final SyncHttpClient client;
	private final int tileSize;
	private final int metaTileSize;
	private final int bmpSize;
	private final MapLayer wmtsMapLayer;
	private final LayerWmts wmtsLayer;
	private final int epsg;
	private OnTimeoutListener onTimeoutListener;
	
	//Set containing metatile ids of parent tiles which are already being processed. Prevents from running
	//two queries about the same parent tile
	private final Set<Long> parentTileLock = new HashSet<Long>();
	
	/**
	 * Reads the CRS and the visible WMTS layers for the map selected in AppProperties. It fails
	 * with IllegalStateException unless exactly one such layer exists, and also wraps SQL errors
	 * that way. getLayerData must run before getData so that the cast to LayerWmts sees loaded
	 * data.
	 */
	public WMTSProvider(Context appContext, MetaDatabaseHelper helper,
			int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit, BlockingQueue<Runnable> workQueue, MapViewSettings mapViewSettings,
			RejectedExecutionHandler handler, TileProviderCallbackHandler callbackHandler, int mapId, int layerCacheSize) {

		super(appContext, corePoolSize, maximumPoolSize, keepAliveTime, unit,
				workQueue, handler, mapViewSettings, callbackHandler, layerCacheSize);
		
		tileSize = mapViewSettings.tileSize;
		metaTileSize = WMTS_META_TILE_SIZE;
		// Side length of every meta-tile working bitmap, e.g. 256 × 2 = 512.
		bmpSize = tileSize * metaTileSize;
		client = new SyncHttpClient();
		try {
			epsg = AppProperties.getInstance().getSelectedMapCrs();
			List<MapLayer> wmtsLayers = 
					QueryHelper.getVisibleMapLayersByType(helper, AppProperties.getInstance().getSelectedMapId(), Layer.LayerType.WMTS);
			if (wmtsLayers.size() > 1) {
				throw new IllegalStateException("Only one WMTS layer may be visible at a time");
			}
			if (wmtsLayers.isEmpty()) {
				throw new IllegalStateException("Do not instantiate WMTSProvider if no WMTS layer is visible");
			}
			wmtsMapLayer = wmtsLayers.get(0);
			QueryHelper.getLayerData(helper, wmtsMapLayer.getLayer());
			wmtsLayer = (LayerWmts)wmtsMapLayer.getLayer().getData();
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot instantiate WMTSProvider due to layer list error: " + e.getMessage());
		}
	}

	/**
	 * True only when the map has at least one visible WMTS layer and online layers are not
	 * DISABLED; a database error is logged and yields false.
	 */
	protected static boolean shouldBeInstantiated(MetaDatabaseHelper helper, int currentMapId) {
		boolean isNeeded = false;
		try {
			isNeeded = !QueryHelper.getVisibleMapLayersByType(helper, currentMapId, Layer.LayerType.WMTS).isEmpty() 
					&& !AppFeatures.getInstance().stateOfOnlineLayers().equals(AppFeatureState.DISABLED);
		} catch (SQLException e) {
			Log.e(tag, "Cannot check if WMTSProvider is needed: " + e.getMessage());
		}
		return isNeeded;
	}
	

	/**
	 * Blocks while another worker holds ptid, then claims it; waiters are woken by notifyAll in
	 * releaseLock. If interrupted, it returns without adding ptid.
	 */
	protected void aquireLock(long ptid) {
		try {
			synchronized (parentTileLock) {
				while ( parentTileLock.contains(ptid) ) {
					parentTileLock.wait();
				}
				parentTileLock.add(ptid);
			}
		} catch (InterruptedException e) {
			Log.w(TAG, "Interrupted, not finishing the wait");
		}
	}
	
	protected void releaseLock(long ptid) {
		synchronized (parentTileLock) {
			parentTileLock.remove(ptid);
			parentTileLock.notifyAll();
		}
	}

	public void setOnTimeoutListener(OnTimeoutListener onTimeoutListener) {
		this.onTimeoutListener = onTimeoutListener;
	}

	@Override
	protected boolean addWorkerTask(TileUrl tileUrl) {
		// A recycled provider accepts no more work.
		if (isRecycled()) {
			return false;
		}
		TileUrl metaTileUrl = mapViewSettings.calculateTileUrlOfMetaTile(tileUrl, metaTileSize);
		// A worker is started only when the meta tile was newly queued, so tiles of the same meta
		// tile are meant to share one task.
		boolean result = putTaskIfNotInQueue(metaTileUrl);
		if (result) {
			execute(new WMTSWorkerTask(metaTileUrl, bmpSize, client, onTimeoutListener));
		}
		return result;
	}

	@Override
	protected String getUrlMapType() {
		return "WMTS";
	}

	/**
	 * Builds the GetTile URL for one meta tile. For layer type 1, WMTSHelper picks the service and
	 * layer matching the resolution of the current scale index; other types use the layer's fixed
	 * services and layer names. A base URL without a scheme gets the plain HTTP prefix. The tile
	 * matrix comes from the template, and the column and row come from the meta tile's x and y.
	 */
	static public String prepareWmtsUrl(LayerWmts wmtsLayer, TileUrl metaTileUrl, MapViewSettings mapViewSettings) {
		String baseInputUrl;
		String wmtsLayerName;
		if (wmtsLayer.getType().intValue() == 1) {
			int currentScaleIndex = mapViewSettings.getScaleIndex();
			MapReferenceSystem mapRefSys = mapViewSettings.getMapReferenceSystem();
			WMTSHelper.WMTSServiceAndLayer serviceAndLayer = WMTSHelper.getMatchingServiceAndLayer(wmtsLayer, mapRefSys.getScaleResolution(currentScaleIndex));
			baseInputUrl = wmtsLayer.getBaseUrl() + serviceAndLayer.getService();
			wmtsLayerName = serviceAndLayer.getLayer();
		} else {
			baseInputUrl = wmtsLayer.getBaseUrl() + wmtsLayer.getServices();
			wmtsLayerName = wmtsLayer.getWmtsLayers();
		}
		// A URL without a scheme prefix is assumed to be plain HTTP.
		if (!baseInputUrl.startsWith(HTTP_PREFIX) && !baseInputUrl.startsWith("https://")) {
			baseInputUrl = HTTP_PREFIX + baseInputUrl;
		}
		Uri.Builder builder = Uri.parse(baseInputUrl).buildUpon();
		for (Map.Entry<String, String> queryParam : GET_MAP_QUERY_PARAMS.entrySet()) {
			builder.appendQueryParameter(queryParam.getKey(), queryParam.getValue());
		}
		builder.appendQueryParameter(LAYER_REQUEST_PARAM, wmtsLayerName);
		builder.appendQueryParameter(TILE_MATRIX_SET_PARAM, wmtsLayer.getTileMatrixSet());
		builder.appendQueryParameter(TILE_MATRIX_PARAM, prepareMatrixSet(wmtsLayer.getTileMatrixTemplate(), metaTileUrl));
		builder.appendQueryParameter(TILE_COL_PARAM, String.valueOf(metaTileUrl.getTileX()));
		builder.appendQueryParameter(TILE_ROW_PARAM, String.valueOf(metaTileUrl.getTileY()));		
		return builder.build().toString();		
	}
	
	/**
	 * Substitutes the meta tile zoom into the template, e.g. "L{z}" at zoom 5 gives "L5"; a
	 * template without {z} is returned unchanged.
	 */
	private static String prepareMatrixSet(String matrixSetTemplate, TileUrl metaTileUrl) {
		return matrixSetTemplate.replace("{z}", String.valueOf(metaTileUrl.getZoom()));
	}		
	
	/**
	 * Downloads one meta tile into a temporary cache file and blocks the caller until a response
	 * callback runs. It returns IMAGE_DOWNLOAD_OK only if the stored file can be read back from
	 * the database cache into tempBitmap.
	 */
	public static int downloadSingleTile(
			Context context,
			final SyncHttpClient client,
			final String url,
			final int layerId,
			final int epsg,
			final TileUrl metaTileUrl,
			final Bitmap tempBitmap) {
		
		// Starts with no permits, so acquire below waits until a callback releases one.
		final Semaphore semaphore = new Semaphore(0);
		// Defaults to error, so an interrupted wait with no callback reports IMAGE_DOWNLOAD_ERROR.
		final AtomicInteger downloadResult = new AtomicInteger(IMAGE_DOWNLOAD_ERROR);

		File cacheFile = WMTSDatabaseCache.getInstance().getTempCacheFile(layerId, epsg, metaTileUrl);
		AsyncHttpResponseHandler resHandler = new FileAsyncHttpResponseHandler(cacheFile, false) {

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				// The file is made persistent first, and then read back through the cache into
				// tempBitmap; a null read counts as an error even after HTTP success.
				WMTSDatabaseCache.getInstance().setTempCacheFilePersistent(layerId, epsg, metaTileUrl, file);
				Bitmap bmp = WMTSDatabaseCache.getInstance().getTileFromDB(metaTileUrl, layerId, epsg, tempBitmap);
				if (bmp != null) {
					downloadResult.set(IMAGE_DOWNLOAD_OK);				
				} else {
					downloadResult.set(IMAGE_DOWNLOAD_ERROR);
				}
				semaphore.release();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable error, File file) {
				// Removes any partial file so it is not left in the temporary cache.
				if (file.exists()) file.delete();
				// Timeouts are told apart by the wrapped cause, covering both connect and read
				// timeouts; any other failure is a plain error.
				if (error.getCause() instanceof ConnectTimeoutException || error.getCause() instanceof SocketTimeoutException) {
					downloadResult.set(IMAGE_DOWNLOAD_TIMEOUT);
					semaphore.release();
				} else {
					downloadResult.set(IMAGE_DOWNLOAD_ERROR);
					semaphore.release();
				}
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
			}
		};
		// Synchronous mode makes the handler's callbacks run on the calling thread rather than
		// being posted elsewhere.
		resHandler.setUseSynchronousMode(true);
		client.get(context, url, resHandler);

		try {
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
	
	class WMTSWorkerTask implements Runnable {

		private final TileUrl requestedTileUrl;
		private final int bmpSize;
		private final SyncHttpClient client;
		private final OnTimeoutListener onTimeoutListener;

		public WMTSWorkerTask(TileUrl tileUrl, int bmpSize, SyncHttpClient client, OnTimeoutListener onTimeoutListener) {
			this.requestedTileUrl = tileUrl;
			this.bmpSize = bmpSize;
			this.client = client;
			this.onTimeoutListener = onTimeoutListener;
		}
		
		/**
		 * Marks every tile of the meta tile as empty, stopping early once the provider is
		 * recycled.
		 */
		private void putEmptyMetaTileInCache(TileUrl metaTileUrl) {
			for (int x = 0; x < metaTileSize; x++) {
				for (int y = 0; y < metaTileSize; y++) {
					if (isRecycled()) {
						return;
					}
					TileUrl tileUrl = mapViewSettings.calculateTileUrlFromMetaTile(metaTileUrl, x, y, metaTileSize);
					putEmptyTileInCache(tileUrl);
				}
			}
		}
		
		/**
		 * Cuts bmp into metaTileSize × metaTileSize tiles through one pooled bitmap. It returns
		 * that bitmap to the pool on every exit path.
		 */
		private void sliceMetaTile(TileUrl metaTileUrl, Bitmap bmp) {
			if (isRecycled()) {
				return;
			}
			Bitmap croppedBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize, tileSize);
			for (int x = 0; x < metaTileSize; x++) {
				for (int y = 0; y < metaTileSize; y++) { 
					if (isRecycled()) {
						TemporaryBitmapPool.getInstance().pushBitmap(croppedBitmap);
						return;
					}
					// The reused crop is cleared so transparent parts of one tile don't show
					// pixels left from the previous one.
					croppedBitmap.eraseColor(Color.TRANSPARENT);
					
					TileUrl tileUrl = mapViewSettings.calculateTileUrlFromMetaTile(metaTileUrl, x, y, metaTileSize);
					Canvas croppedCanvas = new Canvas(croppedBitmap);			
					// A negative offset moves the wanted cell to the origin; with tileSize 256,
					// x=1 and y=0 draw bmp at (-256, 0), leaving the top-right quarter in the
					// crop.
					croppedCanvas.drawBitmap(bmp, - x * tileSize, - y * tileSize, null);

					putBitmapInCache(tileUrl, croppedBitmap);
					sendCallbackUrlMessage(tileUrl);
				}
			}
			TemporaryBitmapPool.getInstance().pushBitmap(croppedBitmap);
		}
		
		/**
		 * A non-null result means the cache filled targetBitmap, which then gets the layer's
		 * opacity; otherwise targetBitmap is left as it was.
		 */
		private boolean loadedFromDatabase(TileUrl metaTileUrl, MapLayer layer, Bitmap targetBitmap) {
			Bitmap bmp = WMTSDatabaseCache.getInstance().getTileFromDB(metaTileUrl, layer.getLayer().getId(), epsg, targetBitmap);
			boolean loaded = false;
			if (bmp != null) {
				setBitmapOpacity(targetBitmap, layer);
				loaded = true;
			}
			return loaded;
		}
		
		/**
		 * Downloads into targetBitmap and notifies the timeout listener on a timeout. An
		 * IllegalStateException is treated as a configuration error. Any non-OK result replaces
		 * the image with a generated error tile, so the slices are never left blank.
		 */
		private void performSingleServerRequest(SyncHttpClient client, LayerWmts wmtsLayer, TileUrl metaTileUrl,
				MapLayer layer, Bitmap targetBitmap) {
			int result = IMAGE_DOWNLOAD_OK;
			try {
				String url = prepareWmtsUrl(wmtsLayer, metaTileUrl, mapViewSettings);
				result = downloadSingleTile(appContext, client, url, layer.getLayer().getId(), epsg, metaTileUrl, targetBitmap);
				if (result == IMAGE_DOWNLOAD_TIMEOUT) {
					onTimeoutListener.onServerTimeout(layer.getName(), wmtsLayer.getWmtsLayers());
					Log.i(TAG, "Timeout on " + url);
				}
			} catch (IllegalStateException e) {
				Log.e(TAG, "Invalid WMTS configuration");
				result = IMAGE_DOWNLOAD_ERROR;
			}
			if (result == IMAGE_DOWNLOAD_OK) {
				setBitmapOpacity(targetBitmap, layer);
			} else {
				ErrorTileGenerator.drawErrorTile(appContext, targetBitmap);
			}
		}

		/**
		 * Fully opaque layers are skipped. Otherwise the image is copied into a pooled bitmap, the
		 * original is cleared, and the copy is drawn back with the converted alpha, because
		 * drawing onto itself would not fade it.
		 */
		private void setBitmapOpacity(Bitmap bmp, MapLayer layer) {
			if (layer.getOpacity() != MapLayer.OPACITY_OPAQUE) {
				Bitmap tempBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(tileSize * metaTileSize, tileSize * metaTileSize);
				Canvas canvas = new Canvas(tempBitmap);
				canvas.drawBitmap(bmp, 0, 0, new Paint());
				bmp.eraseColor(Color.TRANSPARENT);
				Canvas bitmapCanvas = new Canvas(bmp);
				Paint paint = new Paint();
				paint.setAlpha(BaseTileProvider.convertAlphaValue(layer.getOpacity()));
				bitmapCanvas.drawBitmap(tempBitmap, 0, 0, paint);
				TemporaryBitmapPool.getInstance().pushBitmap(tempBitmap);
			}
		}		
		
		@Override
		public void run() {
			if (isRecycled()) {
				return;
			}

			// For a virtual level this becomes the parent meta tile, while requestedTileUrl keeps
			// the originally requested one for slicing and task removal.
			TileUrl metaTileUrl = requestedTileUrl;
			boolean isVirtualTile = false;

			// Zooms outside the layer's range get empty tiles and no request.
			if (wmtsLayer.zoomLevelExeedsRange(metaTileUrl.getZoom())) {
				putEmptyMetaTileInCache(metaTileUrl);
				removeTask(metaTileUrl);
				return; //Not a virtual tile
			} else if (wmtsLayer.isVirtualLevel(metaTileUrl.getZoom())) {
				isVirtualTile = true;
				// Virtual zooms read from the parent meta tile at the layer's maximum zoom, which
				// is later scaled up.
				metaTileUrl = mapViewSettings.calculateParentTileUrlFromTile(metaTileUrl, wmtsLayer.getZoomMax());
			}

			final Bitmap targetBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(bmpSize, bmpSize);
			long ptid = metaTileUrl.getTileId();

			//wait for parent tile lock acquired if virtual
			if (isVirtualTile)  {
				aquireLock(ptid);
			}

			boolean fromDb = loadedFromDatabase(metaTileUrl, wmtsMapLayer, targetBitmap);

			// In offline mode a cache miss leaves targetBitmap as taken from the pool.
			if (!fromDb && !isOfflineMode()) {
				performSingleServerRequest(client, wmtsLayer, metaTileUrl, wmtsMapLayer, targetBitmap);
			}

			//release parent tile lock
			if (isVirtualTile) {
				// The lock is released before scaling, because scaling only touches this worker's
				// own bitmap.
				releaseLock(ptid);
				getScaledPartOfParentTile(metaTileUrl, targetBitmap, bmpSize);
			}

			// Slicing uses the requested tile, so the cache entries land at the requested zoom
			// even when a parent tile was fetched.
			sliceMetaTile(requestedTileUrl, targetBitmap);
			TemporaryBitmapPool.getInstance().pushBitmap(targetBitmap);
			// The task is removed only after slicing, so the same meta tile is not queued again
			// while it is being processed.
			removeTask(requestedTileUrl);
		}

		/**
		 * Copies the parent image aside, then draws the child's region of it, given as a source
		 * rectangle by getScreenOffsetOfChildMetaTile, stretched over the whole bmpSize square of
		 * targetBitmap.
		 */
		private void getScaledPartOfParentTile(TileUrl metaTileUrl, Bitmap targetBitmap, int bmpSize) {
			Bitmap tempBitmap = TemporaryBitmapPool.getInstance().pullOrCreateBitmap(bmpSize, bmpSize);
			Canvas tempBitmapCanvas = new Canvas(tempBitmap);
			tempBitmapCanvas.drawBitmap(targetBitmap, 0, 0, null);
			
			targetBitmap.eraseColor(Color.TRANSPARENT);
			Canvas targetBitmapCanvas = new Canvas(targetBitmap);
			targetBitmapCanvas.drawBitmap(tempBitmap, mapViewSettings.getScreenOffsetOfChildMetaTile(requestedTileUrl, metaTileUrl, metaTileSize),
					new Rect(0, 0, bmpSize, bmpSize), null);
			
			TemporaryBitmapPool.getInstance().pushBitmap(tempBitmap);
		}
		
	}

}
