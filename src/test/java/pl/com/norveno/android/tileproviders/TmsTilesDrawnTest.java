package pl.com.norveno.android.tileproviders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.loopj.android.http.SyncHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import standin.MapServerStandIn;

/** A TMS tile from the stand-in is downloaded, decoded with pixels and stored in the TMS cache. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmsTilesDrawnTest {

	@Test
	public void tileDownloadedDrawnAndCached() throws Exception {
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
			int result = TMSProvider.downloadSingleTile(new SyncHttpClient(),
					TMSProvider.prepareUrl(tms, tile, null), tile, 1, tms, 256, target);
			assertEquals(TMSProvider.IMAGE_DOWNLOAD_OK, result);
			int drawn = 0;
			for (int x = 0; x < 256; x += 4) {
				for (int y = 0; y < 256; y += 4) {
					if (target.getPixel(x, y) != Color.TRANSPARENT) drawn++;
				}
			}
			assertTrue("blank tile", drawn > 0);
			assertTrue(TMSDatabaseCache.getInstance().isTileInDB(tile, 1));
			// A layer stored without extra headers (a nullable column) is downloaded as well.
			tms.setExtraHeaders(null);
			TileUrl next = new TileUrl(3, 5, 2);
			assertEquals(TMSProvider.IMAGE_DOWNLOAD_OK, TMSProvider.downloadSingleTile(new SyncHttpClient(),
					TMSProvider.prepareUrl(tms, next, null), next, 1, tms, 256, target));
		} finally {
			server.stop();
		}
	}
}
