package pl.com.norveno.android.libs.mapdata.osm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.nextStartedService;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.startNext;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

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
 * J12: "from cloud" in the layer screen; for an extent, the TCloud services and their layers are listed,
 * all are ticked and the OSM package is downloaded and imported as vector layers of the current map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class TCloudImportTest {

	@Test
	public void osmLayersImportedFromTCloud() throws Exception {
		MainScreen main = MainScreen.open();
		// The server of the tcloud_url setting; its port may still be held by another test's server for a while.
		int port = Uri.parse(main.activity.getString(R.string.tcloud_url)).getPort();
		MapServerStandIn server = MainScreen.onFreePort(60000, () -> new MapServerStandIn(port));
		try {
			MapLayerConfigActivity layers = main.openLayers();
			layers.findViewById(R.id.vectorsAdd).performClick();
			PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
			shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.vector_menu_add_from_cloud));
			startNext(layers, TCloudMapPreviewActivity.class);

			// The extent the user draws on the preview map, in the map's system, as the preview hands it on.
			Intent select = new Intent(main.activity, TCloudLayerSelectionActivity.class)
					.putExtra("geometryWkt", "POLYGON((630000 480000, 650000 480000, 650000 500000, 630000 500000, 630000 480000))")
					.putExtra("srid", AppProperties.getInstance().getSelectedMapCrs());
			TCloudLayerSelectionActivity selection = Robolectric.buildActivity(TCloudLayerSelectionActivity.class, select).setup().get();
			ViewPager pager = (ViewPager) selection.findViewById(R.id.service_layers_pager);
			main.waitFor(() -> pager.getAdapter() != null);
			View root = selection.getWindow().getDecorView();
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
			Intent serviceIntent = nextStartedService(importing, ImportOSMDataService.class);
			Robolectric.buildIntentService(ImportOSMDataService.class, serviceIntent).create().handleIntent();

			int found = 0;
			for (MapLayer mapLayer : QueryHelper.getVisibleMapLayersByType(layers.getHelper(),
					AppProperties.getInstance().getSelectedMapId(), Layer.LayerType.VECTOR)) {
				QueryHelper.getLayerData(layers.getHelper(), mapLayer.getLayer());
				String table = ((LayerVector) mapLayer.getLayer().getData()).getDataTableName();
				if (table.contains("poi")) {
					assertTrue(table, AMLDatabase.getInstance().getNumberOfGeometries(table) > 0);
					found++;
				}
			}
			assertEquals(1, found);
		} finally {
			server.stop();
		}
	}
}
