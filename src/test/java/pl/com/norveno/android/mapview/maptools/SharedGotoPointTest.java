/*
 * Opens a shared map link with the external input handler and checks that a goto point with the
 * link's description and position is added, that the map centres on it, and that the handler
 * returns to the main screen and finishes.
 */
package pl.com.norveno.android.mapview.maptools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProMainActivity;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.activities.ExternalInputHandlerActivity;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

/**
 * A shared map link (maps.google.com/maps?q=description@lat,lon) opened with the app adds a
 * goto point with that description, centres the map on it and returns to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class SharedGotoPointTest {

	@Test
	public void mapLinkOpensAsGotoPoint() throws Exception {
		MainScreen screen = MainScreen.open();
		MapComponent map = screen.mapView.getMapComponent();
		GotoObjectMapComponent gotos = map.getMapViewComponents().getComponent(GotoObjectMapComponent.class);
		// Counted first so the wait below detects one new goto object.
		int before = gotos.getGotoObjectsCount();

		// The description before @ is percent-encoded and must come back decoded as asserted
		// below; after @ come latitude and then longitude.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/maps?q=Pa%C5%9Bnik@52.3,19.1"));
		ExternalInputHandlerActivity handler = Robolectric.buildActivity(ExternalInputHandlerActivity.class, link).create().get();
		screen.waitFor(() -> gotos.getGotoObjectsCount() == before + 1);

		List<MLasGotoObject> objects = gotos.getAllObjects();
		MLasGotoObject point = objects.get(objects.size() - 1);
		assertEquals("Paśnik", point.description);
		// The stored geometry keeps degrees, with longitude as x and latitude as y.
		assertEquals(19.1, point.geometry.getCoordinate().x, 1e-9);
		assertEquals(52.3, point.geometry.getCoordinate().y, 1e-9);

		// The expected centre transforms the same longitude and latitude from EPSG 4326 to 2180,
		// and must match within 1 m.
		MapPoint expected = new SRSTransformation(4326, 2180).transform(new MapPoint(19.1, 52.3));
		assertEquals(expected.x, map.getMapCenter().x, 1.0);
		assertEquals(expected.y, map.getMapCenter().y, 1.0);

		Intent back = shadowOf(handler).getNextStartedActivity();
		assertEquals(MLasProMainActivity.class.getName(), back.getComponent().getClassName());
		// CLEAR_TOP brings back the existing main screen instead of stacking a new one, and the
		// handler must have finished itself.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(handler.isFinishing());
	}
}
