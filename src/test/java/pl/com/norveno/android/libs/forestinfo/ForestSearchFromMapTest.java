/*
 * Drives a subarea search from the map end to end on the ForestMap fixture. The search button's
 * type dialog starts the search activity for a result, and the species tab is filled in. The
 * search service is run synchronously, and its result is handed back to the main screen by hand.
 * The test then checks the selection's extent and the button state, and opens a row of the results
 * table. Finally it expects the button to offer a different, seven-item dialog.
 */
package pl.com.norveno.android.libs.forestinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchActivity;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoSearchService;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;

/**
 * From the map: the search button offers the search types, a subarea search by species runs in its service
 * and its selection comes back to the map, highlighted there, with its results table whose rows open a subarea's
 * information; the button then offers the selection's options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class ForestSearchFromMapTest {

	@Test
	public void subareasOfASpeciesSearchedFromTheMapAreSelectedOnIt() throws Exception {
		ForestMap f = new ForestMap();
		View button = f.screen.activity.findViewById(pl.com.norveno.android.apps.mlaspro.R.id.map_view_forest_info_searchButton);
		// The dialog must list one item per SearchType value; item 0 starts the search activity
		// for a result.
		button.performClick();
		f.screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ListView types = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(ForestInfoSearchActivity.SearchType.values().length, types.getAdapter().getCount());
		shadowOf(types).performItemClick(0);
		f.screen.waitFor(() -> true);
		ShadowActivity.IntentForResult started = shadowOf(f.screen.activity).getNextStartedActivityForResult();
		assertEquals(ForestInfoSearchActivity.class.getName(), started.intent.getComponent().getClassName());

		// Built from the recorded intent, so its extras are exactly what the main screen sent.
		ForestInfoSearchActivity search = Robolectric.buildActivity(ForestInfoSearchActivity.class, started.intent).setup().get();
		f.screen.waitFor(() -> true);
		ViewPager pager = (ViewPager) search.getSupportFragmentManager()
				.findFragmentById(R.id.forestinfo_search_fragment_container).getView().findViewById(R.id.tabviewpager);
		// Page 3 of the search pager is the species tab; its view is read only after the page is
		// selected and the screen has waited.
		pager.setCurrentItem(3);
		f.screen.waitFor(() -> true);
		View tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(3).getView();
		((EditText) tab.findViewById(R.id.forestinfo_search_species_species)).setText("SO");
		search.onOptionsItemSelected(new RoboMenuItem(R.id.forestinfo_search_btn));
		Intent service;
		// Other services started with the main screen are skipped until the search service's
		// intent comes up.
		do { // past the notes backup started with the main screen
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!service.getComponent().getClassName().equals(ForestInfoSearchService.class.getName()));
		// handleIntent runs the service's work on the test thread, so the search is done before
		// the wait that follows.
		Robolectric.buildIntentService(ForestInfoSearchService.class, service).create().handleIntent();
		f.screen.waitFor(() -> search.isFinishing());

		// The search activity's result code and data are passed to the main screen by hand, since
		// the shadows only record them.
		shadowOf(f.screen.activity).receiveResult(started.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		f.screen.waitFor(() -> f.screen.activity.getSubareaSearchResultHandler().getLastSearchSelectionId() != null);
		f.screen.waitFor(() -> f.screen.mapView.getMapComponent().getSelectionLayerManager().getSelectionExtent() != null);
		// Subareas 7 and 8 have pines: the selection spans the two squares.
		assertEquals(200.0, f.screen.mapView.getMapComponent().getSelectionLayerManager().getSelectionExtent().getWidth(), 1.0);
		// Once the selection is back on the map, the search button is expected to be in its
		// selected state.
		assertEquals(true, button.isSelected());

		// From the results table: a found subarea's information.
		android.app.DialogFragment table = (android.app.DialogFragment) f.screen.activity.getFragmentManager().findFragmentByTag(
				pl.com.norveno.android.libs.forestinfo.activities.fragments.search.ResultTableFragment.class.getSimpleName());
		TableGridView grid = ForestMap.find(table.getView(), TableGridView.class);
		// Two rows, one per found subarea, with row 0 being subarea 7.
		f.screen.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		shadowOf(grid).performItemClick(0);
		ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Option 1 of the row's dialog opens the information screen on the inventory tab.
		shadowOf(options).performItemClick(1);
		Intent info = shadowOf(f.screen.activity).getNextStartedActivity();
		assertEquals(ForestInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(7, info.getIntExtra("key_arod_id", 0));
		assertEquals("tab_forest_info_inventory", info.getStringExtra("key_search_type"));

		button.performClick();
		// Waits until the latest dialog is a new one rather than the search-type list from the
		// start.
		f.screen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != types);
		assertEquals(7, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
	}
}
