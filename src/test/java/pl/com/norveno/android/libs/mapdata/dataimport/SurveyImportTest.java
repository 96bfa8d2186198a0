/*
 * Sets a map extent and records one point at its centre on a new layer. The test opens the survey
 * drawer and exports the layer. Once a single non-empty zip appears under external storage
 * temp/shapes, it moves the zip into the external cache and clears the layer's records. It then
 * opens the drawer's data dialog, hands the zip to onFilePicked and waits until the layer again
 * holds one geometry. Each stage is polled with waitFor.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.vividsolutions.jts.geom.Coordinate;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.fragments.MeasurementListFragment;

/**
 * A point survey layer is recorded and exported to a zip, its records removed, and the zip
 * picked from the survey drawer's data dialog brings the point back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class SurveyImportTest {

	@Test
	public void exportedSurveyPackageIsImportedBack() throws Exception {
		MainScreen screen = MainScreen.open();
		// A 400 × 400 extent whose centre becomes the recorded point.
		screen.mapView.getMapComponent().setMapExtent(new MapExtent(500000, 500000, 500400, 500400), -1);
		screen.newSurveyLayer("Slupki", "Punkt", 0);
		MapPoint c = screen.mapView.getMapComponent().getMapCenter();
		screen.recordPoint("slupki", new Coordinate(c.x, c.y), 1);

		screen.activity.toggleDrawer();
		shadowOf(Looper.getMainLooper()).idle();
		MeasurementListFragment drawer = (MeasurementListFragment) screen.activity.getFragmentManager()
				.findFragmentById(pl.com.norveno.android.libs.mlas.R.id.geo_main_measurementDrawer);
		// The drawer's view is created only after the toggle, and it is needed for the export and
		// the sync button.
		screen.waitFor(() -> drawer.getView() != null);
		drawer.exportMeasurement(new String[] { "slupki" }, false);
		File shapes = new File(new File(Environment.getExternalStorageDirectory(), "temp"), "shapes");
		// zipIn stays null until exactly one non-empty zip exists.
		screen.waitFor(() -> zipIn(shapes) != null);
		File zip = new File(screen.activity.getExternalCacheDir(), "slupki-package.zip");
		// The renamed package is the one later picked for import.
		zipIn(shapes).renameTo(zip);
		drawer.clearMeasurement(Collections.singletonList("slupki"));
		// The import below is only meaningful once the layer is empty.
		screen.waitFor(() -> AMLDatabase.getInstance().getNumberOfGeometries("slupki") == 0);

		// Drawer -> data of surveys (import) -> the package picked.
		drawer.getView().findViewById(R.id.measuresSync).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		drawer.onFilePicked(zip, false);
		screen.waitFor(() -> AMLDatabase.getInstance().getNumberOfGeometries("slupki") == 1);
	}

	/**
	 * Returns null when the folder is missing (listFiles gives null), holds no zip, holds several
	 * zips, or its one zip is empty.
	 */
	private static File zipIn(File folder) {
		File[] zips = folder.listFiles((d, n) -> n.endsWith(".zip"));
		return zips != null && zips.length == 1 && zips[0].length() > 0 ? zips[0] : null;
	}
}
