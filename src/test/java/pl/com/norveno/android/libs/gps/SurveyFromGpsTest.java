/*
 * Writes a recorded NMEA track, makes it the mock GPS source, switches localization on and waits
 * for a valid packet before opening a survey on a new point layer. The survey tool is switched to
 * its GPS method, and the visible single-point button is clicked. The applied point is then read
 * back with SQL and compared with the projected fix, within half a map unit. A SurveyGpsComponent
 * with a counting listener then checks that a cancelled averaged request ignores a later packet.
 * withTag finds the button through its drawable tag, since it is looked up by tag and not by id.
 */
package pl.com.norveno.android.libs.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.vividsolutions.jts.geom.Coordinate;

import java.io.File;

import jsqlite.Stmt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps.SurveyGpsComponent;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.rangefinder.SurveyToolState;

/**
 * With the mock NMEA source chosen in Settings and localization on, the survey tool on a point
 * layer takes its GPS source, the single-point button takes the replayed fix, and the applied point
 * is stored at that position. An averaged request cancelled before its first fix takes no later fix.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class SurveyFromGpsTest {

	@Test
	public void pointFromGpsIsRecorded() throws Exception {
		MainScreen main = MainScreen.open();
		// The track file must exist before the source is chosen, because chooseMockSource is
		// handed this file.
		File file = GpsSourcesTest.writeNmea(main.activity, GpsSourcesTest.TRACK);
		GpsSourcesTest.serveGps(main.activity);
		GpsSourcesTest.chooseMockSource(main.openSettings(), file);
		main.activity.findViewById(R.id.map_view_gpsButton).performClick();
		GpsMapComponent gps = MapComponent.getInstance().getGpsComponent();
		// Polls until a packet has arrived and passed validation, so the single-point button below
		// has a fix to take.
		GpsSourcesTest.step(() -> gps.getLastGpsPacket() != null && gps.getLastGpsPacket().isValid);

		main.newSurveyLayer("Punkty GPS", "Punkt", 0);
		SurveyTool tool = main.startSurvey("punkty_gps");
		// Switching the tool to its GPS method is what puts the single-point button on screen for
		// the search below.
		tool.onSwitchMultiImageButton(pl.com.norveno.android.libs.mlasextension.R.drawable.layer_measurement_gps_method_ext);

		View single = withTag(main.activity.getWindow().getDecorView(),
				pl.com.norveno.android.libs.mlasextension.R.drawable.layer_measurement_gps_single_point_ext);
		assertNotNull("GPS point button not shown", single);
		assertTrue("GPS point button disabled", single.isEnabled());
		single.performClick();
		// The test waits until the button is no longer selected, and treats that as the sign that
		// the point request is done before the survey is applied.
		GpsSourcesTest.step(() -> !single.isSelected());
		main.applySurvey(tool);
		// The count is polled, not read once, and exactly one geometry is expected on the new
		// layer.
		main.waitFor(() -> AMLDatabase.getInstance().getNumberOfGeometries("punkty_gps") == 1);
		// The expected point is longitude 21.0, latitude 52.216667, transformed from SRID 4326 to
		// 2180. x is passed first, so x is the longitude.
		MapPoint expected = new SRSTransformation(4326, 2180).transform(new MapPoint(21.0, 52.216667));
		Stmt st = AMLDatabase.getInstance().prepare("SELECT X(Geometry), Y(Geometry) FROM punkty_gps");
		try {
			st.step();
			// The 0.5 tolerance is in the target system's units and covers rounding between the
			// replayed fix and the stored geometry.
			assertEquals(expected.x, st.column_double(0), 0.5);
			assertEquals(expected.y, st.column_double(1), 0.5);
		} finally {
			st.close();
		}
		// Cancelling here leaves no measurement open on the tool before the component-level check
		// below.
		tool.cancelMeasurement();

		// An averaged request cancelled before its first fix collects nothing from later packets.
		final int[] calls = {0};
		// Every callback except the state change increments the count, so any collected fix,
		// progress update or haptic notice makes it non-zero. 2180 is the target SRID.
		SurveyGpsComponent averaging = new SurveyGpsComponent(new SurveyGpsComponent.SurveyGpsComponentListener() {
			public void onNewPoint(Coordinate coordinate, boolean fromInterval) { calls[0]++; }
			public void averagedPointsUpdate(int currentPoints, int pointsAveraged) { calls[0]++; }
			public void onGpsStateChange(SurveyToolState state) {}
			public void hapticNotify(HapticFeedback.NotificationEvents notificationEvent) { calls[0]++; }
		}, 2180);
		averaging.requestAveragedPoint();
		// Cancelling before any fix arrived yields no averaged result, hence null.
		assertNull(averaging.cancelAveragedRequest());
		// The live GPS component, which holds a valid packet, is fed straight in, just as a new
		// packet would be.
		averaging.onDataChanged(gps);
		assertEquals("cancelled averaging still collects fixes", 0, calls[0]);
		// Releases the component and turns localization off, so no reading keeps running after the
		// test.
		averaging.recycle();
		gps.setLocalizationEnabled(false);
	}

	/**
	 * Searches depth-first and returns the first visible view whose tag equals the boxed tag. An
	 * invisible group is still searched, because only the match itself must be visible. Returns
	 * null when nothing matches.
	 */
	private static View withTag(View view, int tag) {
		if (view.getVisibility() == View.VISIBLE && Integer.valueOf(tag).equals(view.getTag())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withTag(((ViewGroup) view).getChildAt(i), tag);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
