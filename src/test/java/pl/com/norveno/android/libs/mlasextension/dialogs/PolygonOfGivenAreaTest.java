package pl.com.norveno.android.libs.mlasextension.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;

/**
 * J28 (shape of given area): on a polygon survey layer the manual source's shape button asks for an area, the
 * tool draws the shape of that area at the map centre, and the applied polygon is stored with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class PolygonOfGivenAreaTest {

	@Test
	public void shapeOfGivenAreaIsSaved() throws Exception {
		MainScreen screen = MainScreen.open();
		screen.mapView.getMapComponent().setMapExtent(new MapExtent(500000, 500000, 500400, 500400), -1);
		LayerEditorActivity editor = Robolectric.buildActivity(LayerEditorActivity.class).setup().get();
		((EditText) editor.findViewById(R.id.layer_editor_layer_name)).setText("Zreby");
		((InstantAutoComplete) editor.findViewById(R.id.layer_editor_layer_type)).setText("Poligon");
		editor.onItemClick(new ListView(editor), null, 2, 2);
		editor.onEPSGPicked(2180);
		editor.findViewById(R.id.save).performClick();
		screen.waitFor(editor::isFinishing);
		LocalBroadcastManager.getInstance(screen.activity)
				.sendBroadcast(new Intent("mapView:startLayerMeasurement").putExtra("layerName", "zreby"));
		screen.waitFor(() -> screen.mapView.getMapToolExecutor().getExecutingCustomTool() instanceof SurveyTool);
		SurveyTool tool = (SurveyTool) screen.mapView.getMapToolExecutor().getExecutingCustomTool();

		// The survey mode button switched to the manual source, as its option dialog does.
		MultiImageButton mode = (MultiImageButton) screen.mapView.findViewWithTag(R.drawable.layer_measurement_gps_method_ext);
		assertNotNull("no survey mode button", mode);
		mode.switchPickedButton(R.drawable.layer_measurement_manual_method_ext);
		shadowOf(Looper.getMainLooper()).idle();
		View shape = screen.mapView.findViewWithTag(R.drawable.layer_measurement_from_screen_circ_ext);
		assertNotNull("no shape button", shape);
		shape.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		InsertPolygonAreaDialog dialog = (InsertPolygonAreaDialog) screen.activity.getFragmentManager()
				.findFragmentByTag(InsertPolygonAreaDialog.TAG);
		((EditText) dialog.getDialog().findViewById(R.id.insert_geometry_area_text)).setText("2");
		((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View apply = new View(screen.activity);
		apply.setTag(R.drawable.layer_measurement_apply);
		tool.onClick(apply);
		screen.waitFor(() -> AMLDatabase.getInstance().getNumberOfGeometries("zreby") == 1);
		double expected = 2 * AreaUnits.valueOf(AppProperties.getInstance().getMeasurementAreaUnit()).squareMeters;
		assertEquals(expected, AMLDatabase.getInstance().getGeometry("zreby", 1, 2180).getArea(), expected * 0.02);
	}
}
