/*
 * Drives a full survey from the main screen: it defines a polygon layer with text and photo
 * attributes, adds three vertices with the survey tool and applies it. It then builds the
 * attribute form from the intent the main activity started, and fills the text. A file answers the
 * camera intent as the photo, and the form is saved. Finally it checks the stored geometry and
 * attribute row in AMLDatabase, keyed by the object UUID carried in the form intent.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Coordinate;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * A polygon survey layer with a text and a photo attribute is defined in the layer
 * editor, a polygon is drawn on it by vertices, and the attribute form fills the text, takes a photo
 * from the camera app (answered here with a file) and saves the object with both values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class SaveSurveyActivityTest {

	@Test
	public void definesLayerDrawsPolygonAndSavesAttributesWithPhoto() throws Exception {
		MainScreen screen = MainScreen.open();
		MapComponent map = screen.mapView.getMapComponent();
		// A 400 by 400 map-unit extent; the vertices below stay within 50 units of its centre, so
		// they fall inside it.
		map.setMapExtent(new MapExtent(500000, 500000, 500400, 500400), -1);

		// The layer definition.
		screen.newSurveyLayer("Uprawy", "Poligon", 2,
				new AttributeData("opis", new LayerVectorAttributeTypeData(LayerVectorAttributeType.STRING, "tekst"), 30, null, true),
				new AttributeData("zdjecia", new LayerVectorAttributeTypeData(LayerVectorAttributeType.PHOTO, "zdjęcie"), 0, null, false));

		// The survey tool on that layer takes three vertices and is applied.
		SurveyTool tool = screen.startSurvey("uprawy");
		MapPoint c = map.getMapCenter();
		tool.addNewPoint(new Coordinate(c.x, c.y));
		tool.addNewPoint(new Coordinate(c.x + 50, c.y));
		// The three vertices form a right triangle with 50-unit legs, starting at the map centre.
		tool.addNewPoint(new Coordinate(c.x + 50, c.y + 50));
		// A long press on remove-last-point offers to remove all vertices; no click follows on release.
		View remove = screen.mapView.findViewWithTag(R.drawable.layer_measurement_remove_last_point);
		long down = SystemClock.uptimeMillis();
		// The down and up events share the same downTime, so the view treats them as one gesture.
		remove.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Advancing the paused main looper past the long-press timeout lets the view's pending
		// long-press callback run before the finger is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		remove.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The offer to remove all vertices is dismissed without confirming, so the tool must still
		// hold a geometry afterwards.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertNotNull("a vertex was removed", tool.getGeometryExtent());
		screen.applySurvey(tool);
		// Applying the survey starts the attribute form for a result; the intent is taken from the
		// main activity's started-for-result queue.
		ShadowActivity.IntentForResult form = shadowOf(screen.activity).getNextStartedActivityForResult();
		assertEquals(SaveSurveyActivity.class.getName(), form.intent.getComponent().getClassName());

		// The attribute form.
		SaveSurveyActivity save = Robolectric.buildActivity(SaveSurveyActivity.class, form.intent).setup().get();
		((EditText) save.findViewById(R.id.survey_attribute_edit_string_value)).setText("sosna");
		String photoColumn = null;
		List<LayerAttributeValue> attributes = form.intent.getParcelableArrayListExtra(SurveyTool.SURVEY_LAYER_ATTRIBUTES_KEY);
		// The photo column name is read from the attributes the tool packed into the form intent;
		// if several were PHOTO, the last one would win.
		for (LayerAttributeValue a : attributes) {
			if (LayerVectorAttributeType.PHOTO.equals(a.getAttrType())) {
				photoColumn = a.getAttrName();
			}
		}
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.app";
		camera.activityInfo.name = "camera.app.Capture";
		// Registering a resolver for ACTION_IMAGE_CAPTURE lets the form find a camera activity to
		// start.
		shadowOf(save.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		save.onPickNewOrExisting(SaveSurveyActivity.MultimediaType.PHOTO, photoColumn, true);
		Intent capture = shadowOf(save).getNextStartedActivityForResult().intent;
		// The form chooses the output location and passes it in EXTRA_OUTPUT; the test writes the
		// file there itself.
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The file has to exist at that path before the result is delivered, because the form
		// counts it as one multimedia item.
		try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
			out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		}
		// A RESULT_OK with an empty data intent is enough, since the picture is located through
		// the output URI, not the returned data.
		shadowOf(save).receiveResult(capture, Activity.RESULT_OK, new Intent());
		assertEquals("1", ((TextView) save.findViewById(R.id.survey_multimedia_items_counter)).getText().toString());

		save.findViewById(R.id.save_survey_save_button).performClick();
		assertTrue(save.isFinishing());
		// The default of -1 makes a missing result extra fail the comparison with 0.
		assertEquals(0, shadowOf(save).getResultIntent().getIntExtra("saveSurveyResultKey", -1));

		String uuid = form.intent.getStringExtra(SurveyTool.SURVEY_OBJECT_UUID_KEY);
		assertNotNull(AMLDatabase.getInstance().getGeometryPkUid("uprawy", uuid));
		AttributeTableItem row = AMLDatabase.getInstance().getAttributeTableItems(screen.activity.getHelper(), "uprawy", uuid, 0).get(0);
		List<String> values = new ArrayList<>(row.getValues());
		assertTrue(values.toString(), values.contains("sosna"));
		// Only the file name is stored in the photo column, not the full path, so the check
		// compares against getName().
		assertTrue(values.toString(), values.contains(new File(output.getPath()).getName()));
	}
}
