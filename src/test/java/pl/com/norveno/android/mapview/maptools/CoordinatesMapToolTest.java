/*
 * Builds a one-subarea forest data set around the map centre, starts the coordinates tool at that
 * centre through a local broadcast and presses its share button. The shared send intent must carry
 * the centre in map coordinates, a WGS84 position and the forest address parts taken from the
 * inserted rows.
 */
package pl.com.norveno.android.mapview.maptools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The coordinates tool, started from the context ring at a long-pressed point, shares that
 * point's coordinates in the map's CRS (PL-1992) and in WGS84, with the forest address of the
 * subarea under it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class CoordinatesMapToolTest {

	@Test
	public void sharesTheTappedPointInTheMapCrs() throws Exception {
		final MainScreen screen = MainScreen.open();
		MapComponent map = screen.mapView.getMapComponent();
		map.setMapExtent(new MapExtent(500000, 500000, 500400, 500400), -1);
		MapPoint c = map.getMapCenter();
		// Screen position of the centre; the tool is started at this point, so the shared
		// coordinates should equal c.
		PointF s = map.getMapViewSettings().screenCoordsFromMapCoords(c.x, c.y);
		// A small forest data set: one subarea around the point, with its forest range and district.
		String address = "01-23-1-04-00123a-b      -00";
		// A WKT square 100 m wide centred on c in SRID 2180: %1$ and %3$ are the min and max x,
		// %2$ and %4$ the min and max y, and the ring closes on its first corner.
		String square = String.format(java.util.Locale.ENGLISH, "GeomFromText('POLYGON((%1$f %2$f, %3$f %2$f, %3$f %4$f, %1$f %4$f, %1$f %2$f))', 2180)",
				c.x - 50, c.y - 50, c.x + 50, c.y + 50);
		AMLDatabase db = AMLDatabase.getInstance();
		db.exec("CREATE TABLE wydz_pol (PK_UID INTEGER PRIMARY KEY, adr_les TEXT, Geometry BLOB)", null);
		db.exec("CREATE TABLE les_pol (PK_UID INTEGER PRIMARY KEY, adr_les TEXT, nzw_les TEXT, Geometry BLOB)", null);
		db.exec("CREATE TABLE nadl_pol (PK_UID INTEGER PRIMARY KEY, adr_les TEXT, nzw_nadl TEXT, Geometry BLOB)", null);
		// The same square and address go into all three tables, so the centre lies inside one row
		// of each; the names stored here appear in the shared text below.
		db.exec("INSERT INTO wydz_pol (adr_les, Geometry) VALUES ('" + address + "', " + square + ")", null);
		db.exec("INSERT INTO les_pol (adr_les, nzw_les, Geometry) VALUES ('" + address + "', 'Borek', " + square + ")", null);
		db.exec("INSERT INTO nadl_pol (adr_les, nzw_nadl, Geometry) VALUES ('" + address + "', 'Lasowo', " + square + ")", null);

		// Draining every started activity leaves the queue empty, so the peek below can only see
		// an activity started by the share button.
		while (shadowOf(screen.activity).getNextStartedActivity() != null) {
			// the licence screen started on the fresh start
		}

		Intent start = new Intent("forrest:startCoordinateTool");
		start.putExtra("centerPoint", s);
		LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(start);
		screen.waitFor(() -> screen.mapView.getMapToolExecutor().getExecutingCustomTool() instanceof CoordinatesMapTool);

		ViewGroup toolbar = (ViewGroup) screen.mapView.getMapToolbarLayout();
		// The share button is found by a tag equal to its drawable id, and waited for because the
		// toolbar is filled after the tool starts.
		screen.waitFor(() -> toolbar.findViewWithTag(R.drawable.ic_action_share) != null);
		View share = toolbar.findViewWithTag(R.drawable.ic_action_share);
		share.performClick();

		screen.waitFor(() -> shadowOf(screen.activity).peekNextStartedActivity() != null);
		Intent sent = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertNotNull(text);
		assertTrue(text, text.contains(String.format("X: %.2f, Y: %.2f", c.x, c.y)));
		// Only the start of the WGS84 part is checked.
		assertTrue(text, text.contains("WGS84: 52."));
		assertTrue(text, text.contains("nadleśnictwo Lasowo leśnictwo Borek"));
		assertTrue(text, text.contains("obręb 1 oddział 00123a wydzielenie b"));
	}
}
