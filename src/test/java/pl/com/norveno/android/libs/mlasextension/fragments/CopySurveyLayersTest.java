/*
 * Builds two projects through MainScreen.inProject. The first gets one point survey layer with one
 * recorded point, and the second gets its own point layer. From the second project the drawer
 * opens the copy screen, whose list is expected to show one project with one survey layer.
 * Clicking that row copies the layer. The test confirms the copy by the record count of the
 * layer's table and by the drawer listing two layers after a reload.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.vividsolutions.jts.geom.Coordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.CopyMeasurementActivity;

/**
 * The survey layer of another project, with its record, is copied into the current project
 * from the project list, which counts each project's survey layers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class CopySurveyLayersTest {

	@Test
	public void layerIsCopiedFromAnotherProject() throws Exception {
		MainScreen.inProject("zrodlo", source -> {
			source.mapView.getMapComponent().setMapExtent(new MapExtent(500000, 500000, 500400, 500400), -1);
			source.newSurveyLayer("Slupki", "Punkt", 0);
			MapPoint c = source.mapView.getMapComponent().getMapCenter();
			source.recordPoint("slupki", new Coordinate(c.x, c.y), 1);
		});
		MainScreen.inProject("main", screen -> {
			screen.newSurveyLayer("Drogi", "Punkt", 0);
			screen.activity.toggleDrawer();
			shadowOf(Looper.getMainLooper()).idle();
			MeasurementListFragment drawer = (MeasurementListFragment) screen.activity.getFragmentManager()
					.findFragmentById(pl.com.norveno.android.libs.mlas.R.id.geo_main_measurementDrawer);
			// waitFor polls until the drawer fragment has its view; its picker and list cannot be
			// used before that.
			screen.waitFor(() -> drawer.getView() != null);
			// The drawer's picker of another project (nothing calls it yet) starts the copy screen for a result.
			drawer.showProjectPicker();
			CopyMeasurementActivity copy = MainScreen.startNext(screen.activity, CopyMeasurementActivity.class);
			ListView projects = (ListView) copy.findViewById(R.id.projects_list);
			// Two projects exist but only one row is expected, so the list must leave out the
			// project that is open.
			screen.waitFor(() -> projects.getAdapter().getCount() == 1);
			// populateItems makes the list view create its rows, which the item click below needs.
			shadowOf(projects).populateItems();
			CopyMeasurementActivity.ProjectItem item = (CopyMeasurementActivity.ProjectItem) projects.getAdapter().getItem(0);
			// A row's layer count is polled, as it may be filled in after the row appears; 1
			// matches the single layer made in zrodlo.
			screen.waitFor(() -> item.getNumberOfLayers() == 1);
			shadowOf(projects).performItemClick(0);
			screen.waitFor(copy::isFinishing);
			assertEquals(1, AMLDatabase.getInstance().getNumberOfGeometries("slupki"));
			// The drawer's layer list is reloaded so that it picks up the copied layer.
			drawer.loadLayers();
			ListView layers = (ListView) screen.activity.findViewById(R.id.measuresList);
			// Two rows are expected: the project's own Drogi layer and the copied one.
			screen.waitFor(() -> layers.getAdapter().getCount() == 2);
		});
	}
}
