package pl.com.norveno.android.libs.mlas.adressforestsearch;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.Spinner;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.forestinfo.ForestMap;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * From the map: the address search of the main toolbar, a subarea picked by forest range, compartment and
 * subarea, selected on the map and zoomed to; a compartment without a compartment polygon gives its subareas; a
 * forest range without polygons gives the "not found" message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class AddressSearchFromMapTest {

	@Test
	public void subareaFoundByItsForestAddressIsSelectedOnTheMap() throws Exception {
		ForestMap f = new ForestMap();
		MapComponent map = f.screen.mapView.getMapComponent();
		map.setMapExtent(new MapExtent(600000, 600000, 600400, 600400), -1);
		// A range known only from the forest tables; compartment 124 without a compartment polygon, two subareas.
		AMLDatabase db = AMLDatabase.getInstance();
		db.exec("INSERT INTO f_forest_range (f_range_adress, forest_range_name) VALUES ('01-23-4-04', 'Dąbki')", null);
		db.exec("INSERT INTO f_arodes (arodes_int_num, adress_forest, arodes_typ_cd, order_key) VALUES (4, '01-23-4-05-124   -    -00', 'ODDZ', '9')", null);
		db.exec("INSERT INTO wydz_pol (id_adres, adr_les, Geometry) SELECT '10', '01-23-4-05-124   -d   -00', Geometry FROM wydz_pol WHERE id_adres = '8'", null);

		search(f, 2, 1, 0); // range 05, compartment 123, subarea a
		f.screen.waitFor(() -> map.getSelectionLayerManager().getSelectionExtent() != null);
		f.screen.waitFor(() -> map.getMapCenter().x < 550000);
		assertEquals(100.0, map.getSelectionLayerManager().getSelectionExtent().getWidth(), 1.0);
		assertEquals(f.center.x, map.getMapCenter().x, 1.0);

		search(f, 2, 2, 0); // range 05, compartment 124, no subarea
		f.screen.waitFor(() -> Math.abs(map.getMapCenter().x - f.center.x - 100) < 1);
		assertEquals(100.0, map.getSelectionLayerManager().getSelectionExtent().getWidth(), 1.0);

		search(f, 1); // range 04
		String notFound = f.screen.activity.getString(R.string.adress_forest_search_results_empty);
		f.screen.waitFor(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Opens the address search, picks these positions of range, compartment and subarea and searches. */
	private static void search(ForestMap f, int... positions) throws InterruptedException {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		f.forestTool(1);
		f.screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		int[] spinners = { R.id.adress_forest_search_forestRangeValue, R.id.adress_forest_search_compartmentValue,
				R.id.adress_forest_search_subareaValue };
		// The lists fill in the background, a range's compartments after the range's default pick: each pick waits
		// for every fill started so far, so no late fill replaces the list picked from.
		ThreadPoolExecutor fills = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < positions.length; i++) {
			Spinner s = (Spinner) d.findViewById(spinners[i]);
			f.screen.waitFor(() -> fills.getActiveCount() == 0 && fills.getQueue().isEmpty());
			f.screen.waitFor(() -> s.getAdapter().getCount() > 0);
			s.setSelection(positions[i]);
			f.screen.waitFor(() -> true);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
