package pl.com.norveno.android.libs.mlas.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * J04: the map picker of the main menu switches to another map, then removes the map left.
 * (Nothing in the code shows the picker's "add" button, so a new map comes in as a row here.)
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
	public void switchAndRemoveMap() throws Exception {
		MainScreen main = MainScreen.open();
		MetaDatabaseHelper helper = (MetaDatabaseHelper) main.activity.getHelper();
		int first = AppProperties.getInstance().getSelectedMapId();
		Map second = new Map();
		second.setName("Druga mapa");
		second.setCrs(3857);
		helper.getDaoFor(Map.class).create(second);

		// A pick made while the first map is still loading is ignored; the user picks again.
		long[] picked = { 0 };
		main.waitFor(() -> {
			if (AppProperties.getInstance().getSelectedMapId() == second.getId()) {
				return main.mapView.isInitialized();
			}
			if (System.currentTimeMillis() - picked[0] > 3000) {
				picked[0] = System.currentTimeMillis();
				ListView picker = openPicker(main);
				shadowOf(picker).performItemClick(rowOf(picker, second.getId()));
			}
			return false;
		});
		assertEquals(3857, AppProperties.getInstance().getSelectedMapCrs());

		ListView list = openPicker(main);
		list.getChildAt(rowOf(list, first)).findViewById(R.id.remove).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		main.waitFor(() -> {
			try {
				return helper.getDaoFor(Map.class).queryForId(first) == null;
			} catch (Exception e) {
				return false;
			}
		});
		assertNull(helper.getDaoFor(Map.class).queryForId(first));
		assertEquals(1, helper.getDaoFor(Map.class).countOf());
	}
}
