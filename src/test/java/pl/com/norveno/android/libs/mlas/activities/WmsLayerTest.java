package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.properties.AppProperties;

import standin.MapServerStandIn;

/**
 * A WMS server typed in the online-layer screen is read from its capabilities, a layer is
 * ticked and added to the current map, and the map fetches its tiles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WmsLayerTest {

	@Test
	public void wmsLayerAddedFromCapabilities() throws Exception {
		MapServerStandIn server = new MapServerStandIn(0);
		try {
			MainScreen main = MainScreen.open();
			MapLayerConfigActivity layers = main.openLayers();
			main.addWmsLayer(layers, "http://127.0.0.1:" + server.getPort() + "/wms");

			List<MapLayer> online = QueryHelper.getVisibleMapLayersByType(layers.getHelper(),
					AppProperties.getInstance().getSelectedMapId(), Layer.LayerType.WMS);
			assertEquals(1, online.size());
			assertTrue(online.get(0).isVisible());

			// Back on the map, which reloads its layers, the new layer's tiles are fetched from the server
			// and stored in the WMS cache (wms_cache/layer/crs/zoom/tile.png).
			layers.onBackPressed();
			shadowOf(main.activity).receiveResult(new Intent(main.activity, MapLayerConfigActivity.class),
					shadowOf(layers).getResultCode(), shadowOf(layers).getResultIntent());
			Layer wms = online.get(0).getLayer();
			QueryHelper.getLayerData(layers.getHelper(), wms);
			int crs = ((LayerWms) wms.getData()).getCrs();
			File stored = new File(WMSDatabaseCache.getCacheDir(), wms.getId() + "/" + crs);
			main.waitFor(() -> {
				main.draw();
				try (Stream<Path> files = Files.walk(stored.toPath())) {
					return files.anyMatch(p -> p.getFileName().toString().matches("[0-9]+\\.png"));
				} catch (IOException e) {
					return false;
				}
			});
		} finally {
			server.stop();
		}
	}
}
