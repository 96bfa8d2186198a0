/*
 * One test downloads TMS tiles from a local MapServerStandIn into a bitmap with
 * TMSProvider.downloadSingleTile, checks the bitmap has drawn pixels and the tile is in
 * TMSDatabaseCache, then hands the same server to a WMTS check. That check stores a WMTS layer,
 * layer and map at 50% opacity in the meta database, selects the map in AppProperties, lets a
 * WMTSProvider fetch one tile and reads its alpha, and finally checks the URL built for an https
 * base address. The server is stopped in a finally block whichever step fails.
 */
package pl.com.norveno.android.tileproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.loopj.android.http.SyncHttpClient;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewSettings;
import standin.MapServerStandIn;

/**
 * A TMS tile from the stand-in is downloaded, decoded with pixels and stored in the TMS cache; a WMTS
 * layer's tile is drawn at the layer's opacity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmsTilesDrawnTest {

	@Test
	public void tileDownloadedDrawnAndCached() throws Exception {
		// Created on port 0; the URLs below use getPort() so they follow the port the server
		// reports.
		MapServerStandIn server = new MapServerStandIn(0);
		try {
			LayerTms tms = new LayerTms();
			tms.setUrl("http://127.0.0.1:" + server.getPort() + "/tms/{z}/{x}/{y}.png");
			tms.setType(1);
			tms.setZoomMin(0);
			tms.setZoomMax(19);
			// as the seeded base layer (build/meta_db.py) gives it
			tms.setExtraHeaders("User-Agent#mLas");
			TileUrl tile = new TileUrl(3, 4, 2);
			Bitmap target = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
			// The same 1 passed here is given to isTileInDB below as the layer to look the tile up
			// under.
			int result = TMSProvider.downloadSingleTile(new SyncHttpClient(),
					TMSProvider.prepareUrl(tms, tile, null), tile, 1, tms, 256, target);
			assertEquals(TMSProvider.IMAGE_DOWNLOAD_OK, result);
			int drawn = 0;
			// Samples every fourth pixel in each direction, 64 by 64 = 4096 points; one
			// non-transparent sample is enough to show the tile was decoded and drawn.
			for (int x = 0; x < 256; x += 4) {
				for (int y = 0; y < 256; y += 4) {
					if (target.getPixel(x, y) != Color.TRANSPARENT) drawn++;
				}
			}
			assertTrue("blank tile", drawn > 0);
			assertTrue(TMSDatabaseCache.getInstance().isTileInDB(tile, 1));
			// A layer stored without extra headers (a nullable column) is downloaded as well.
			tms.setExtraHeaders(null);
			// A different tile from the first one, downloaded with the extra headers now null.
			TileUrl next = new TileUrl(3, 5, 2);
			assertEquals(TMSProvider.IMAGE_DOWNLOAD_OK, TMSProvider.downloadSingleTile(new SyncHttpClient(),
					TMSProvider.prepareUrl(tms, next, null), next, 1, tms, 256, target));
			wmtsTileDrawnAtLayerOpacity(server);
		} finally {
			server.stop();
		}
	}

	/** A WMTS layer at 50% opacity: its tile from the stand-in is drawn half transparent; an https base URL keeps its scheme. */
	private static void wmtsTileDrawnAtLayerOpacity(MapServerStandIn server) throws Exception {
		// The meta database is created from the app's assets before a helper is obtained for it.
		MetaDatabaseHelper.createFromAssets(RuntimeEnvironment.getApplication());
		MetaDatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), MetaDatabaseHelper.class);
		LayerWmts wmts = new LayerWmts();
		wmts.setBaseUrl("127.0.0.1:" + server.getPort() + "/");
		wmts.setServices("wmts");
		wmts.setLayerLimitResolutions("");
		wmts.setCrs(3857);
		wmts.setType(0);
		wmts.setZoomMin(0);
		wmts.setZoomMax(19);
		wmts.setVirtualLevels(0);
		wmts.setWmtsLayers("orto");
		wmts.setTileMatrixTemplate("{z}");
		wmts.setTileMatrixSet("EPSG:3857");
		// The WMTS data row is stored before the Layer that refers to it through setData.
		helper.getDaoFor(LayerWmts.class).create(wmts);
		Layer layer = new Layer();
		layer.setType(Layer.LayerType.WMTS.toString());
		layer.setName("Ortofoto");
		layer.setData(wmts);
		helper.getDaoFor(Layer.class).create(layer);
		Map map = new Map();
		map.setName("WMTS");
		map.setCrs(3857);
		helper.getDaoFor(Map.class).create(map);
		MapLayer mapLayer = new MapLayer();
		mapLayer.setLayer(layer);
		mapLayer.setName("Ortofoto");
		mapLayer.setMap(map);
		mapLayer.setOrderKey(1);
		// This opacity is what the alpha check below measures.
		mapLayer.setOpacity(50);
		helper.getDaoFor(MapLayer.class).create(mapLayer);
		AppProperties.getInstance().setSelectedMapId(map.getId());
		AppProperties.getInstance().setSelectedMapCrs(3857);

		MapViewSettings settings = new MapViewSettings(new MapViewSettings(160, null, 512, 512),
				MapViewSettings.getMapReferenceSystem(3857));
		// A pool of one thread with a queue of ten; DiscardOldestPolicy drops the oldest queued
		// task when the queue is full instead of rejecting the new one. 4 << 20 equals 4194304.
		WMTSProvider provider = new WMTSProvider(RuntimeEnvironment.getApplication(), helper, 1, 1, 1,
				TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(10), settings,
				new ThreadPoolExecutor.DiscardOldestPolicy(), null, map.getId(), 4 << 20);
		TileUrl tile = new TileUrl(3, 4, 2);
		provider.addWorkerTask(tile);
		// Polls every 50 ms for at most 20 seconds, since the tile is fetched on the provider's
		// worker thread.
		long end = System.currentTimeMillis() + 20000;
		while (!provider.isTileInLayerCache(tile) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue("WMTS tile not drawn", provider.isTileInLayerCache(tile));
		Bitmap drawn = provider.getTileFromLayerCacheToTarget(tile, Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
		// 50% of a fully opaque 255 is 127.5, so alpha 127 is expected, with 2 of slack for
		// rounding.
		assertEquals(127, Color.alpha(drawn.getPixel(100, 100)), 2);
		provider.recycle();

		// With an explicit https scheme in the base URL, the built URL keeps it and adds the
		// services path "wmts" before the query.
		wmts.setBaseUrl("https://127.0.0.1/");
		String url = WMTSProvider.prepareWmtsUrl(wmts, tile, null);
		assertTrue(url, url.startsWith("https://127.0.0.1/wmts?"));
	}
}
