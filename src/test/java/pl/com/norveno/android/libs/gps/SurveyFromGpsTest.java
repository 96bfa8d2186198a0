package pl.com.norveno.android.libs.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import jsqlite.Stmt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * J27: with the mock NMEA source chosen in Settings and localization on, the survey tool on a point
 * layer takes its GPS source, the single-point button takes the replayed fix, and the applied point
 * is stored at that position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class SurveyFromGpsTest {

	@Test
	public void pointFromGpsIsRecorded() throws Exception {
		MainScreen main = MainScreen.open();
		File file = GpsJobsTest.writeNmea(main.activity, GpsJobsTest.TRACK);
		GpsJobsTest.serveGps(main.activity);
		GpsJobsTest.chooseMockSource(GpsJobsTest.openSettings(main), file);
		main.activity.findViewById(R.id.map_view_gpsButton).performClick();
		GpsMapComponent gps = MapComponent.getInstance().getGpsComponent();
		GpsJobsTest.step(() -> gps.getLastGpsPacket() != null && gps.getLastGpsPacket().isValid);

		LayerEditorActivity editor = Robolectric.buildActivity(LayerEditorActivity.class).setup().get();
		((EditText) editor.findViewById(pl.com.norveno.android.libs.mlasextension.R.id.layer_editor_layer_name)).setText("Punkty GPS");
		((InstantAutoComplete) editor.findViewById(pl.com.norveno.android.libs.mlasextension.R.id.layer_editor_layer_type)).setText("Punkt");
		editor.onItemClick(new ListView(editor), null, 0, 0);
		editor.onEPSGPicked(2180);
		editor.findViewById(pl.com.norveno.android.libs.mlasextension.R.id.save).performClick();
		main.waitFor(editor::isFinishing);
		LocalBroadcastManager.getInstance(main.activity)
				.sendBroadcast(new Intent("mapView:startLayerMeasurement").putExtra("layerName", "punkty_gps"));
		main.waitFor(() -> main.mapView.getMapToolExecutor().getExecutingCustomTool() instanceof SurveyTool);
		SurveyTool tool = (SurveyTool) main.mapView.getMapToolExecutor().getExecutingCustomTool();
		tool.onSwitchMultiImageButton(pl.com.norveno.android.libs.mlasextension.R.drawable.layer_measurement_gps_method_ext);

		View single = withTag(main.activity.getWindow().getDecorView(),
				pl.com.norveno.android.libs.mlasextension.R.drawable.layer_measurement_gps_single_point_ext);
		assertNotNull("GPS point button not shown", single);
		assertTrue("GPS point button disabled", single.isEnabled());
		single.performClick();
		GpsJobsTest.step(() -> !single.isSelected());
		View apply = new View(main.activity);
		apply.setTag(pl.com.norveno.android.libs.mlasextension.R.drawable.layer_measurement_apply);
		tool.onClick(apply);
		main.waitFor(() -> AMLDatabase.getInstance().getNumberOfGeometries("punkty_gps") == 1);
		MapPoint expected = new SRSTransformation(4326, 2180).transform(new MapPoint(21.0, 52.216667));
		Stmt st = AMLDatabase.getInstance().prepare("SELECT X(Geometry), Y(Geometry) FROM punkty_gps");
		try {
			st.step();
			assertEquals(expected.x, st.column_double(0), 0.5);
			assertEquals(expected.y, st.column_double(1), 0.5);
		} finally {
			st.close();
		}
		tool.cancelMeasurement();
		gps.setLocalizationEnabled(false);
	}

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
