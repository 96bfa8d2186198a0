/*
 * Drives the survey tool on a polygon layer from start to end under Robolectric. The map is set to
 * a known extent, and a polygon survey layer is made and surveyed. The mode button is switched to
 * manual, and the shape button opens the area dialog. The typed area is applied. The stored
 * polygon's area is then compared with that number converted through the app's current area unit,
 * so the check holds whichever unit the properties name.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;

/**
 * On a polygon survey layer the manual source's shape button asks for an area, the
 * tool draws the shape of that area at the map centre, and the applied polygon is stored with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class PolygonOfGivenAreaTest {

	@Test
	public void shapeOfGivenAreaIsSaved() throws Exception {
		MainScreen screen = MainScreen.open();
		// A fixed 400 by 400 extent gives the survey a known map centre for the drawn shape.
		screen.mapView.getMapComponent().setMapExtent(new MapExtent(500000, 500000, 500400, 500400), -1);
		screen.newSurveyLayer("Zreby", "Poligon", 2);
		SurveyTool tool = screen.startSurvey("zreby");

		// The survey mode button switched to the manual source, as its option dialog does.
		MultiImageButton mode = (MultiImageButton) screen.mapView.findViewWithTag(R.drawable.layer_measurement_gps_method_ext);
		assertNotNull("no survey mode button", mode);
		mode.switchPickedButton(R.drawable.layer_measurement_manual_method_ext);
		// Idling the main looper runs the UI work posted by the switch, so the shape button exists
		// before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		View shape = screen.mapView.findViewWithTag(R.drawable.layer_measurement_from_screen_circ_ext);
		assertNotNull("no shape button", shape);
		shape.performClick();
		// The click posts the dialog's creation, so the looper is idled before the dialog is found
		// by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		InsertPolygonAreaDialog dialog = (InsertPolygonAreaDialog) screen.activity.getFragmentManager()
				.findFragmentByTag(InsertPolygonAreaDialog.TAG);
		((EditText) dialog.getDialog().findViewById(R.id.insert_geometry_area_text)).setText("2");
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		screen.applySurvey(tool);
		screen.waitFor(() -> AMLDatabase.getInstance().getNumberOfGeometries("zreby") == 1);
		// The typed 2 is in the app's area unit and is multiplied by that unit's squareMeters
		// factor; a unit whose factor were 10000 would expect 20000.
		double expected = 2 * AreaUnits.valueOf(AppProperties.getInstance().getMeasurementAreaUnit()).squareMeters;
		// The geometry is read in CRS 2180, and its area may differ by 2% of the expected value,
		// which is 400 on an expected 20000.
		assertEquals(expected, AMLDatabase.getInstance().getGeometry("zreby", 1, 2180).getArea(), expected * 0.02);
	}
}
