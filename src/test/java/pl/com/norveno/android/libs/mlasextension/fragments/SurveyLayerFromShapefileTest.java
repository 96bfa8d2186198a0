/*
 * Makes a point shapefile on the fly: a SpatiaLite database in the app's files folder gets a table
 * of two points in CRS 2180, which is written out as shapefiles. The test walks the UI from the
 * measurements menu to the file picker. It then hands the picker's result to the activity and
 * builds the import activity from the intent that was started. MainScreen.importVector carries out
 * the import. The test passes when exactly one survey layer exists and its data table holds the
 * two points.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.List;

import jsqlite.VectorDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.activities.AddVectorFromFileActivity;

/**
 * The survey drawer's "from file" button, a point shapefile picked, the import screen and its service: the
 * shapefile becomes a survey layer with its records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class SurveyLayerFromShapefileTest {

	@Test
	public void shapefileBecomesSurveyLayer() throws Exception {
		MainScreen main = MainScreen.open();
		File dir = new File(main.activity.getFilesDir(), "survey-shp");
		// mkdirs leaves an existing folder as it is, so a rerun over the same files folder still
		// works.
		dir.mkdirs();
		VectorDatabase source = new VectorDatabase();
		source.openOrCreate(new File(dir, "slupy.sqlite").getPath(), 6);
		// spatialite_create sets up the spatial metadata that AddGeometryColumn, in the statements
		// below, relies on.
		source.spatialite_create();
		source.exec("CREATE TABLE slupy (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, nazwa TEXT);"
				+ "SELECT AddGeometryColumn('slupy', 'Geometry', 2180, 'POINT', 'XY');"
				+ "INSERT INTO slupy (nazwa, Geometry) VALUES ('s1', MakePoint(500000, 400000, 2180));"
				+ "INSERT INTO slupy (nazwa, Geometry) VALUES ('s2', MakePoint(500300, 400100, 2180));", null);
		// The table is written as slupy shapefiles into dir, and the slupy.shp picked below is
		// expected among them.
		assertTrue(source.createShapeFiles("slupy", "UTF-8", dir, null));
		source.close();

		main.activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_menu_measurements));
		shadowOf(Looper.getMainLooper()).idle();
		main.activity.findViewById(R.id.measuresAddFromFile).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("file picker not shown", main.activity.getFragmentManager().findFragmentByTag("filePickerDialogFragment"));
		// What the picker hands its host when the shapefile is chosen.
		main.activity.onFilePicked(new File(dir, "slupy.shp"));
		// Robolectric records the import screen started for a result instead of running it, so the
		// activity is built from that intent here.
		Intent next = shadowOf(main.activity).getNextStartedActivityForResult().intent;
		assertEquals(AddVectorFromFileActivity.class.getName(), next.getComponent().getClassName());
		AddVectorFromFileActivity add = Robolectric.buildActivity(AddVectorFromFileActivity.class, next).setup().get();
		main.importVector(add);

		List<MapLayer> surveys = QueryHelper.getMeasurementMapLayers(main.activity.getHelper());
		// Exactly one survey layer is expected, so on a fresh screen the import must add one layer
		// and no more.
		assertEquals(1, surveys.size());
		assertEquals(2, AMLDatabase.getInstance().getNumberOfGeometries(
				((LayerVector) surveys.get(0).getLayer().getData()).getDataTableName()));
	}
}
