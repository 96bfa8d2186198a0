package pl.com.norveno.android.libs.mlas.adressforestsearch;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.forestinfo.ForestMap;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * J48 from the map: the address search of the main toolbar, a subarea picked by forest range, compartment and
 * subarea, selected on the map and zoomed to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class AddressSearchFromMapTest {

	@Test
	public void subareaFoundByItsForestAddressIsSelectedOnTheMap() throws Exception {
		ForestMap f = new ForestMap();
		MapComponent map = f.screen.mapView.getMapComponent();
		map.setMapExtent(new MapExtent(600000, 600000, 600400, 600400), -1);
		f.forestTool(1);
		f.screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		Spinner range = (Spinner) d.findViewById(R.id.adress_forest_search_forestRangeValue);
		Spinner compartment = (Spinner) d.findViewById(R.id.adress_forest_search_compartmentValue);
		Spinner subarea = (Spinner) d.findViewById(R.id.adress_forest_search_subareaValue);
		f.screen.waitFor(() -> range.getAdapter().getCount() > 0);
		for (Spinner s : new Spinner[] { range, compartment, subarea }) {
			f.screen.waitFor(() -> s.getAdapter().getCount() > 0);
			s.setSelection(s.getAdapter().getCount() - 1);
			f.screen.waitFor(() -> true);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		f.screen.waitFor(() -> map.getSelectionLayerManager().getSelectionExtent() != null);
		f.screen.waitFor(() -> map.getMapCenter().x < 550000);
		assertEquals(100.0, map.getSelectionLayerManager().getSelectionExtent().getWidth(), 1.0);
		assertEquals(f.center.x, map.getMapCenter().x, 1.0);
	}
}
