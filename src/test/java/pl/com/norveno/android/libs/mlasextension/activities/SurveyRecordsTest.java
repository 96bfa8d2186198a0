/*
 * Builds a point survey layer with a photo column and records two points, giving the first a real
 * JPEG file in the multimedia folder. It then opens the records screen from the drawer row.
 * Through each row's action dialog it shows the first record's photo thumbnail and removes the
 * second record while the screen is stopped. The remaining record is then sent back to the survey
 * tool, moved and saved. The removal runs on a paused executor, so the state save and stop happen
 * before it completes.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Coordinate;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The survey drawer lists the survey layers; a layer's attributes button opens its records, a record's photo
 * is shown, one record is removed there (the screen going to the background meanwhile) and another is taken back
 * into the survey tool, moved and saved again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class SurveyRecordsTest {

	@Test
	public void recordsAreListedEditedAndRemoved() throws Exception {
		MainScreen screen = MainScreen.open();
		MapComponent map = screen.mapView.getMapComponent();
		map.setMapExtent(new MapExtent(500000, 500000, 500400, 500400), -1);
		screen.newSurveyLayer("Slupki", "Punkt", 0,
				new AttributeData("zdjecia", new LayerVectorAttributeTypeData(LayerVectorAttributeType.PHOTO, "zdjęcie"), 0, null, false));
		MapPoint c = map.getMapCenter();
		for (int i = 1; i <= 2; i++) {
			// Two points, 10 and 20 units east of the centre; the loop counter is passed as the
			// third argument.
			screen.recordPoint("slupki", new Coordinate(c.x + 10 * i, c.y), i);
		}
		// The first record has a photo: a file in the multimedia folder, named in its photo column.
		try (FileOutputStream out = new FileOutputStream(new File(MultimediaStorage.getInstance().getMultimediaDir(), "slupek.jpg"))) {
			// A real 8 x 8 JPEG is written, so the multimedia screen has an image it can decode
			// into a thumbnail.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The photo file name is written straight into the table for PK_UID 1, the first recorded
		// point; bind, step and close run in that order.
		Stmt photo = AMLDatabase.getInstance().prepare("UPDATE slupki SET zdjecia = ? WHERE PK_UID = 1");
		photo.bind(1, "slupek.jpg");
		photo.step();
		photo.close();

		// The drawer from the main menu; the layer's attributes button opens its records.
		screen.activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_menu_measurements));
		shadowOf(Looper.getMainLooper()).idle();
		ListView layers = (ListView) screen.activity.findViewById(R.id.measuresList);
		screen.waitFor(() -> layers.getAdapter() != null && layers.getAdapter().getCount() == 1);
		shadowOf(layers).populateItems();
		layers.getChildAt(0).findViewById(R.id.layers_row_attributes_button).performClick();
		Intent open = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
		assertEquals(ExtAttributeTableActivity.class.getName(), open.getComponent().getClassName());
		// The controller is kept so the lifecycle of the records screen can be driven later.
		ActivityController<ExtAttributeTableActivity> tableScreen = Robolectric.buildActivity(ExtAttributeTableActivity.class, open).setup();
		ExtAttributeTableActivity table = tableScreen.get();
		TextView header = (TextView) table.findViewById(R.id.tvAttributeTableHeader);
		// The header text ends with the record count, 2 here, once loading is done.
		screen.waitFor(() -> header.getText().toString().endsWith("2"));
		ListView rows = (ListView) table.findViewById(R.id.forestinfo_table);
		shadowOf(rows).populateItems();

		// The first record's multimedia (actions: show, go to, multimedia, modify, remove): its photo's thumbnail.
		shadowOf(rows).performItemClick(0);
		// Item 2 of the row actions opens the record's multimedia.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AttributeMultimediaActivity media = MainScreen.startNext(table, AttributeMultimediaActivity.class);
		GridView grid = (GridView) media.findViewById(R.id.attribute_multimedia_grid);
		// The thumbnail is loaded asynchronously; the wait ends when the single grid cell shows a
		// TransitionDrawable.
		screen.waitFor(() -> grid.getChildCount() == 1 && ((ImageView) grid.getChildAt(0)).getDrawable() instanceof TransitionDrawable);

		// Remove the second record; the screen goes to the background, its state saved, before the removal ends.
		PausedExecutorService removal = new PausedExecutorService();
		// AsyncTask work from here on goes to the paused executor and runs only on runAll.
		ShadowPausedAsyncTask.overrideExecutor(removal);
		shadowOf(rows).performItemClick(1);
		// Item 4 is remove, confirmed with the positive button; idling posts the task but does not
		// run it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The screen is paused, its state saved and stopped while the removal is still pending.
		tableScreen.pause().saveInstanceState(new Bundle()).stop();
		removal.runAll();
		// The executor override is cleared so later tasks run normally; idling then delivers the
		// task's main-thread completion.
		ShadowPausedAsyncTask.overrideExecutor(null);
		shadowOf(Looper.getMainLooper()).idle();
		screen.waitFor(() -> AMLDatabase.getInstance().getNumberOfGeometries("slupki") == 1);
		tableScreen.restart().resume();
		// After restart and resume no progress dialog may be left behind by the removal.
		assertNull(table.getFragmentManager().findFragmentByTag(ProgressInfoDialogFragment.TAG));
		screen.waitFor(() -> header.getText().toString().endsWith("1"));

		// Modify the first: the survey tool takes the record back; its point is moved, applied and its form saved.
		shadowOf(rows).populateItems();
		shadowOf(rows).performItemClick(0);
		// Item 3 is modify, which hands the record to the survey tool on the main screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		screen.waitFor(() -> screen.mapView.getMapToolExecutor().getExecutingCustomTool() instanceof SurveyTool);
		SurveyTool tool = (SurveyTool) screen.mapView.getMapToolExecutor().getExecutingCustomTool();
		// The tool loads the record asynchronously; it is ready once its measured layer id is set.
		screen.waitFor(() -> tool.getMeasuredLayerId() != null);
		tool.modPoint(0, new Coordinate(c.x + 100, c.y));
		screen.applySurvey(tool);
		MainScreen.startNext(screen.activity, SaveSurveyActivity.class).findViewById(R.id.save_survey_save_button).performClick();
		// The stored point of PK_UID 1, read in EPSG:2180, must lie within 0.01 of the new x,
		// which is the centre plus 100.
		screen.waitFor(() -> Math.abs(AMLDatabase.getInstance().getGeometry("slupki", 1, 2180).getCoordinate().x - c.x - 100) < 0.01);
		// The edit replaces the record instead of adding another, so the count stays 1.
		assertEquals(1, AMLDatabase.getInstance().getNumberOfGeometries("slupki"));
	}
}
