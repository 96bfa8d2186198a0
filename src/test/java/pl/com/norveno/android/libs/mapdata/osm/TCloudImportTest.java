/*
 * Covers two paths into ImportOSMDataService. First, the package from the local map server is
 * rewritten without its .sld entries and served from a JDK HttpServer. The service is run directly
 * on it, and no poi layer may reach the meta database. Then the user path runs: the layers
 * screen's cloud item, the preview, and the layer selection built from a drawn extent. The test
 * ticks select all and downloads, then runs the service intent the import activity started.
 * Exactly one visible vector layer of the current map must hold poi geometries.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.nextStartedService;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.startNext;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.mlas.activities.TCloudImportActivity;
import pl.com.norveno.android.libs.mlas.activities.TCloudLayerSelectionActivity;
import pl.com.norveno.android.libs.mlas.activities.TCloudMapPreviewActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

import standin.MapServerStandIn;

/**
 * "from cloud" in the layer screen; for an extent, the TCloud services and their layers are listed,
 * all are ticked and the OSM package is downloaded and imported as vector layers of the current map.
 * A package whose layer fails to import leaves no layer in the meta database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class TCloudImportTest {

	@Test
	public void osmLayersImportedFromTCloud() throws Exception {
		MainScreen main = MainScreen.open();
		// The stand-in's package without the layer's style, so the layer import fails.
		MapServerStandIn standIn = new MapServerStandIn(0);
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		// Port 0 lets the system choose a free port, and the package is read over HTTP as a zip
		// stream.
		try (ZipInputStream in = new ZipInputStream(new URL("http://127.0.0.1:" + standIn.getPort() + "/tcloud/osm/data").openStream());
				ZipOutputStream out = new ZipOutputStream(pack)) {
			// IOUtils.copy reads the current entry to its end. Every entry except the .sld files
			// is copied under the same name.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				if (!entry.getName().endsWith(".sld")) {
					out.putNextEntry(new ZipEntry(entry.getName()));
					IOUtils.copy(in, out);
				}
			}
		} finally {
			// Once the package is held in memory, the first server is stopped in any case.
			standIn.stop();
		}
		// A second server on a free port serves the stripped package for every path.
		HttpServer packServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		packServer.createContext("/", ex -> {
			// The declared length equals the bytes written, so the response body is complete.
			ex.sendResponseHeaders(200, pack.size());
			ex.getResponseBody().write(pack.toByteArray());
			ex.close();
		});
		packServer.start();
		try {
			Intent intent = new Intent(main.activity, ImportOSMDataService.class)
					.setAction(ImportOSMDataService.IMPORT_OSM_PACKAGE_ACTION)
					.putExtra(ImportOSMDataService.OSM_DATA_DOWNLOAD_URL, "http://127.0.0.1:" + packServer.getAddress().getPort() + "/osm/data")
					.putExtra(ImportOSMDataService.OSM_GEOMETRY_EXTENT_WKT, "POLYGON((630000 480000, 650000 480000, 650000 500000, 630000 500000, 630000 480000))")
					.putExtra(ImportOSMDataService.OSM_GEOMETRY_SRID, AppProperties.getInstance().getSelectedMapCrs())
					.putExtra(ImportOSMDataService.OSM_LAYERS_LIST, new String[] { "poi" });
			// handleIntent runs the service's work on the test thread, so the meta database can be
			// checked right after it returns.
			Robolectric.buildIntentService(ImportOSMDataService.class, intent).create().handleIntent();
		} finally {
			packServer.stop(0);
		}
		SQLiteDatabase meta = SQLiteDatabase.openDatabase(AppProperties.getInstance().getMetaDbPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			// A failed layer import must leave no poi layer row behind.
			assertEquals(0, DatabaseUtils.longForQuery(meta, "SELECT count(*) FROM layer_vector WHERE data_table_name LIKE '%poi%'", null));
		} finally {
			meta.close();
		}

		// The server of the tcloud_url setting; its port may still be held by another test's server for a while.
		int port = Uri.parse(main.activity.getString(R.string.tcloud_url)).getPort();
		// The server must listen on the port from tcloud_url, which the app's requests go to.
		// onFreePort retries until that port can be taken.
		MapServerStandIn server = MainScreen.onFreePort(60000, () -> new MapServerStandIn(port));
		try {
			MapLayerConfigActivity layers = main.openLayers();
			layers.findViewById(R.id.vectorsAdd).performClick();
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			// The popup item's listener is invoked directly, as a tap on "from cloud" would.
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.vector_menu_add_from_cloud));
			// The preview activity is only started here, and its result is built by hand below.
			startNext(layers, TCloudMapPreviewActivity.class);

			// The extent the user draws on the preview map, in the map's system, as the preview hands it on.
			Intent select = new Intent(main.activity, TCloudLayerSelectionActivity.class)
					.putExtra("geometryWkt", "POLYGON((630000 480000, 650000 480000, 650000 500000, 630000 500000, 630000 480000))")
					.putExtra("srid", AppProperties.getInstance().getSelectedMapCrs());
			// setup takes the activity through its lifecycle to resumed, which starts the loading
			// of services for the extent.
			TCloudLayerSelectionActivity selection = Robolectric.buildActivity(TCloudLayerSelectionActivity.class, select).setup().get();
			ViewPager pager = (ViewPager) selection.findViewById(R.id.service_layers_pager);
			// The adapter is set only after the service list arrives, so it is polled for.
			main.waitFor(() -> pager.getAdapter() != null);
			View root = selection.getWindow().getDecorView();
			// The pager creates its page views only during layout, so each poll measures and lays
			// out the window at 480 × 800 before looking for the download button.
			main.waitFor(() -> {
				root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				root.layout(0, 0, 480, 800);
				View download = pager.findViewById(R.id.download);
				return download != null && pager.findViewById(R.id.main_layers_view).getVisibility() == View.VISIBLE;
			});
			((CheckBox) pager.findViewById(R.id.select_all)).setChecked(true);
			pager.findViewById(R.id.download).performClick();
			TCloudImportActivity importing = startNext(selection, TCloudImportActivity.class);
			// Takes the intent the import activity sent to ImportOSMDataService and runs it on the
			// test thread.
			Intent serviceIntent = nextStartedService(importing, ImportOSMDataService.class);
			Robolectric.buildIntentService(ImportOSMDataService.class, serviceIntent).create().handleIntent();

			int found = 0;
			for (MapLayer mapLayer : QueryHelper.getVisibleMapLayersByType(layers.getHelper(),
					AppProperties.getInstance().getSelectedMapId(), Layer.LayerType.VECTOR)) {
				// Loads the layer's data first, so that getData below holds the LayerVector with
				// its table name.
				QueryHelper.getLayerData(layers.getHelper(), mapLayer.getLayer());
				String table = ((LayerVector) mapLayer.getLayer().getData()).getDataTableName();
				if (table.contains("poi")) {
					assertTrue(table, AMLDatabase.getInstance().getNumberOfGeometries(table) > 0);
					found++;
				}
			}
			// Exactly one poi layer, with at least one geometry, must be on the current map.
			assertEquals(1, found);
		} finally {
			server.stop();
		}
	}

}
