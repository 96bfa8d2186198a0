package pl.com.norveno.android.libs.mlas.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.commons.epsg.EPSGDefinition;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The "add" button of the main menu's map picker creates a new map on the layer screen and the
 * app switches to it (the screen offers only coordinate systems a map can be shown in); the picker then switches
 * back to the first map and removes the new one; a map added without a base layer gets the coordinate system picked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class MapPickerTest {

	private static ListView openPicker(MainScreen main) {
		main.activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_menu_mapChange));
		main.activity.getFragmentManager().executePendingTransactions();
		MapPickerFragment picker = (MapPickerFragment) main.activity.getFragmentManager().findFragmentByTag(MapPickerFragment.TAG);
		ListView list = (ListView) picker.getView().findViewById(R.id.listView1);
		shadowOf(list).populateItems();
		return list;
	}

	private static int rowOf(ListView list, int mapId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Map) list.getAdapter().getItem(i)).getId() == mapId) {
				return i;
			}
		}
		throw new AssertionError("map " + mapId + " not listed");
	}

	@Test
	public void addSwitchAndRemoveMap() throws Exception {
		MainScreen main = MainScreen.open();
		MetaDatabaseHelper helper = (MetaDatabaseHelper) main.activity.getHelper();
		int first = AppProperties.getInstance().getSelectedMapId();

		// "Add map" of the picker opens the layer screen for a new map.
		openPicker(main);
		MapPickerFragment picker = (MapPickerFragment) main.activity.getFragmentManager().findFragmentByTag(MapPickerFragment.TAG);
		View add = picker.getView().findViewById(R.id.map_picker_add);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		Intent next = shadowOf(main.activity).getNextStartedActivity();
		while (next != null && !MapLayerConfigActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(main.activity).getNextStartedActivity();
		}
		assertNotNull("layer screen not started", next);
		MapLayerConfigActivity layers = Robolectric.buildActivity(MapLayerConfigActivity.class, next).setup().get();

		// The coordinate systems offered for a map without a base layer are those a map can be shown in.
		DropDownInstantAutoComplete coordinate = (DropDownInstantAutoComplete) layers.findViewById(R.id.coordinate);
		main.waitFor(() -> coordinate.getAdapter() != null);
		List<String> offered = new ArrayList<>();
		for (int i = 0; i < coordinate.getAdapter().getCount(); i++) {
			offered.add(((EPSGDefinition) coordinate.getAdapter().getItem(i)).getCode());
		}
		assertEquals(Arrays.asList("2180", "4326", "3857"), offered);

		// A name and the seeded TMS base layer (its CRS comes with it), then "next".
		DropDownInstantAutoComplete basemap = (DropDownInstantAutoComplete) layers.findViewById(R.id.basemap);
		main.waitFor(() -> basemap.getAdapter() != null && basemap.getAdapter().getCount() > 1);
		ListAdapter bases = basemap.getAdapter();
		int tms = 1;
		while (!"Podkład testowy".equals(((Layer) bases.getItem(tms)).getName())) {
			tms++;
		}
		basemap.getOnItemClickListener().onItemClick(null, null, tms, tms);
		((EditText) layers.findViewById(R.id.map_name)).setText("Nowa mapa");
		layers.findViewById(R.id.next).performClick();
		assertTrue(layers.isFinishing());

		// Back on the main screen the new map becomes the current one.
		shadowOf(main.activity).receiveResult(next, shadowOf(layers).getResultCode(), shadowOf(layers).getResultIntent());
		List<Map> created = helper.getDaoFor(Map.class).queryForEq(Map.NAME, "Nowa mapa");
		assertEquals(1, created.size());
		Map second = created.get(0);
		main.waitFor(() -> AppProperties.getInstance().getSelectedMapId() == second.getId() && main.mapView.isInitialized());
		assertEquals(3857, second.getCrs());
		assertEquals(3857, AppProperties.getInstance().getSelectedMapCrs());
		List<MapLayer> mapLayers = helper.getDaoFor(MapLayer.class).queryForEq(MapLayer.MAP_ID, second.getId());
		assertEquals(1, mapLayers.size());
		assertEquals(((Layer) bases.getItem(tms)).getId(), mapLayers.get(0).getLayer().getId());

		// A pick made while a map is still loading is ignored; the user picks again.
		long[] picked = { 0 };
		main.waitFor(() -> {
			if (AppProperties.getInstance().getSelectedMapId() == first) {
				return main.mapView.isInitialized();
			}
			if (System.currentTimeMillis() - picked[0] > 3000) {
				picked[0] = System.currentTimeMillis();
				ListView list = openPicker(main);
				shadowOf(list).performItemClick(rowOf(list, first));
			}
			return false;
		});
		assertEquals(2180, AppProperties.getInstance().getSelectedMapCrs());

		ListView list = openPicker(main);
		list.getChildAt(rowOf(list, second.getId())).findViewById(R.id.remove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		main.waitFor(() -> {
			try {
				return helper.getDaoFor(Map.class).queryForId(second.getId()) == null;
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals(1, helper.getDaoFor(Map.class).countOf());

		// A map without a base layer gets the coordinate system picked for it: 3857, then "no base layer".
		openPicker(main);
		picker = (MapPickerFragment) main.activity.getFragmentManager().findFragmentByTag(MapPickerFragment.TAG);
		picker.getView().findViewById(R.id.map_picker_add).performClick();
		next = shadowOf(main.activity).getNextStartedActivity();
		while (!MapLayerConfigActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(main.activity).getNextStartedActivity();
		}
		MapLayerConfigActivity noBase = Robolectric.buildActivity(MapLayerConfigActivity.class, next).setup().get();
		DropDownInstantAutoComplete crs = (DropDownInstantAutoComplete) noBase.findViewById(R.id.coordinate);
		DropDownInstantAutoComplete base = (DropDownInstantAutoComplete) noBase.findViewById(R.id.basemap);
		main.waitFor(() -> crs.getAdapter() != null && base.getAdapter() != null);
		crs.getOnItemClickListener().onItemClick(null, null, 2, 2);
		base.getOnItemClickListener().onItemClick(null, null, 0, 0);
		((EditText) noBase.findViewById(R.id.map_name)).setText("Bez podkładu");
		noBase.findViewById(R.id.next).performClick();
		assertEquals(3857, helper.getDaoFor(Map.class).queryForEq(Map.NAME, "Bez podkładu").get(0).getCrs());
	}
}
