/*
 * Starts the main activity under Robolectric with mounted external storage, waits for its map view
 * to finish its first configuration load, then checks the project, the reference system, the
 * toolbar and the next started activity. The wait has to pump the main looper, because the load
 * completes on the UI thread. Without idling, isInitialized would never turn true. Project state
 * is read back through the AppProperties singleton.
 */
package pl.com.norveno.android.apps.mlaspro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;

/**
 * A fresh start opens the default project "main" (EPSG 2180), lays out the map screen with its
 * toolbar, loads the map configuration and starts the licence screen; the main screen stays open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class MLasProMainActivityTest {

	@Test
	public void freshStartOpensDefaultProjectAndStartsLicenceScreen() throws Exception {
		// setup drives the activity through create, start, resume and visible, so the layout and
		// its views exist after this line.
		ActivityController<MLasProMainActivity> controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
		MLasProMainActivity activity = controller.get();
		MapView mapView = (MapView) activity.findViewById(R.id.geo_main_mapView);
		assertNotNull(mapView);

		// The first configuration load runs on its own thread and ends on the UI thread.
		long end = System.currentTimeMillis() + 30000;
		// The loop gives up after 30 seconds, and the assertion below then reports the failure
		// instead of hanging.
		while (!mapView.isInitialized() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last idle drains any work posted during the final pass of the loop.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("map view not initialized", mapView.isInitialized());

		AppProperties props = AppProperties.getInstance();
		assertEquals("main", props.getCurrentProjectName());
		assertEquals(2180, props.getProjectEpsg());
		// The default project is a directory under the projects path, and it holds its meta
		// database file.
		File project = new File(props.getProjectsPath(), "main");
		assertTrue(new File(project, "meta_db.sqlite").isFile());
		// The map settings must carry the same EPSG 2180 that the project properties hold.
		assertEquals(2180, mapView.getMapComponent().getMapViewSettings().getMapReferenceSystem().getSRID());
		assertEquals(View.VISIBLE, mapView.getToolbarView().getVisibility());

		// Robolectric only records started activities, so the licence screen is seen here as an
		// intent and is not shown.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull("nothing started", next);
		assertEquals(AppLicenseActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(activity.isFinishing());
	}
}
