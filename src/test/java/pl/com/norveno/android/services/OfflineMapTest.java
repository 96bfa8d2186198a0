package pl.com.norveno.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.nextStartedService;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.onFreePort;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.startNext;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TabHost;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.OfflineMapDownloadActivity;
import pl.com.norveno.android.libs.mlas.activities.OfflineMapPreviewActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.commons.MapViewEvents;
import pl.com.norveno.android.mapview.maptools.ExtentPickerTool;

import standin.MapServerStandIn;

/**
 * On a map with the seed's TMS base layer and a WMS layer of the same server, "download online"
 * in the layer screen's online tab, an extent, and the tiles of every scale from the current one down
 * are fetched from the tile server into the caches, the download ending without errors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineMapTest {

	@Test
	public void onlineLayerDownloadedForOffline() throws Exception {
		// Native graphics look up their NIO buffer classes once, on first use; done here on the test's thread, as a
		// first use on a download thread has once aborted the JVM ("Class not found: java/nio/FloatBuffer").
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
		// The seeded TMS layer's server; its port may still be held by another test's server for a while.
		MapServerStandIn server = onFreePort(60000, () -> new MapServerStandIn(MapServerStandIn.DEFAULT_PORT));
		try {
			MainScreen main = MainScreen.open();
			// A web-mercator map with the seed's TMS layer as its base, picked in the map picker.
			MetaDatabaseHelper helper = (MetaDatabaseHelper) main.activity.getHelper();
			Map map = new Map();
			map.setName("Podkład");
			map.setCrs(3857);
			helper.getDaoFor(Map.class).create(map);
			MapLayer base = new MapLayer();
			Layer tms = helper.getDaoFor(Layer.class).queryForEq("type", "TMS").get(0);
			base.setLayer(tms);
			base.setName(tms.getName());
			base.setVisible(true);
			base.setMap(map);
			base.setOrderKey(1);
			helper.getDaoFor(MapLayer.class).create(base);
			main.waitFor(() -> {
				main.activity.onFinishMapPickerDialog(map.getId());
				return AppProperties.getInstance().getSelectedMapId() == map.getId() && main.mapView.isInitialized();
			});

			// A WMS layer of the same server added to it from its capabilities.
			MapLayerConfigActivity layers = main.openLayers();
			main.addWmsLayer(layers, "http://127.0.0.1:" + server.getPort() + "/wms");

			((TabHost) layers.findViewById(android.R.id.tabhost)).setCurrentTabByTag("onlineTab");
			assertTrue(shadowOf(layers).clickMenuItem(R.id.download_online));
			OfflineMapPreviewActivity preview = startNext(layers, OfflineMapPreviewActivity.class);
			// The extent the user confirms with the preview's extent picker (about 270 x 220 m in Warsaw), as the tool sends it.
			MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent(MapViewEvents.EVENT_EXTENT_PICKED)
					.putExtra(ExtentPickerTool.EXTENT_GEOMETRY_WKT_PARAM, "POLYGON((21.02 52.23, 21.024 52.23, 21.024 52.232, 21.02 52.232, 21.02 52.23))")
					.putExtra(ExtentPickerTool.GEOMETRY_SRID_PARAM, 4326));
			main.waitFor(() -> shadowOf(preview).peekNextStartedActivity() != null);
			OfflineMapDownloadActivity download = startNext(preview, OfflineMapDownloadActivity.class);
			TextView size = (TextView) download.findViewById(R.id.download_size_msg);
			main.waitFor(() -> size.getText().length() > 0);
			download.findViewById(R.id.create_cache).performClick();
			Intent serviceIntent = nextStartedService(download, OfflineMapCreatorService.class);
			// The service's work; its download threads report to the download screen through local broadcasts.
			Robolectric.buildIntentService(OfflineMapCreatorService.class, serviceIntent).create().handleIntent();
			TextView result = (TextView) download.findViewById(R.id.create_offline_result);
			main.waitFor(() -> result.getText().length() > 0);
			assertEquals(download.getString(R.string.create_offline_result_ok), result.getText().toString());
			// Every tile of the extent at the layer's deepest zoom is now in the TMS cache.
			QueryHelper.getLayerData(helper, tms);
			List<TileUrl> deepest = MapComponent.getInstance().getMapViewSettings().calculateTileUrlsForExtentAndScale(
					new SRSTransformation(4326, 3857).transform(new MapExtent(21.02, 52.23, 21.024, 52.232)), ((LayerTms) tms.getData()).getZoomMax());
			assertFalse(deepest.isEmpty());
			for (TileUrl tile : deepest) {
				assertTrue(tile.toString(), TMSDatabaseCache.getInstance().isTileInDB(tile, tms.getId()));
			}
		} finally {
			server.stop();
		}
	}
}
