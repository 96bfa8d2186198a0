/*
 * Runs two flows on one screen that holds one recorded point layer. The drawer's data button opens
 * a list dialog; its row at position 1 starts the export and its row at position 2 the removal.
 * The export dialog is found among the fragments by its type and confirmed once its layer list has
 * loaded. The export is checked by polling the temp shapes folder for a zip that holds slupki.shp.
 * The removal ticks the layer, confirms twice, and polls until the layer's table has no records.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;

import com.vividsolutions.jts.geom.Coordinate;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.RemoveMeasurementsDialog;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * From the survey drawer the recorded layer is exported to a zip of shapefiles, and its
 * records are then removed through the remove dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class SurveyExportImportTest {

	@Test
	public void exportsAndRemovesRecords() throws Exception {
		MainScreen screen = MainScreen.open();
		MapComponent map = screen.mapView.getMapComponent();
		map.setMapExtent(new MapExtent(500000, 500000, 500400, 500400), -1);
		screen.newSurveyLayer("Slupki", "Punkt", 0);
		MapPoint c = map.getMapCenter();
		screen.recordPoint("slupki", new Coordinate(c.x, c.y), 1);

		// Drawer -> data of surveys -> export of the preselected layer.
		screen.activity.toggleDrawer();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		MeasurementListFragment drawer = (MeasurementListFragment) screen.activity.getFragmentManager()
				.findFragmentById(pl.com.norveno.android.libs.mlas.R.id.geo_main_measurementDrawer);
		screen.waitFor(() -> drawer.getView() != null);
		drawer.getView().findViewById(R.id.measuresSync).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The data dialog is looked up by the fragment tag it is shown under; the same tag is read
		// again for the removal.
		DialogFragment sync = (DialogFragment) screen.activity.getFragmentManager().findFragmentByTag("dialogFragment");
		ListView items = (ListView) sync.getDialog().findViewById(R.id.data_dialog_list);
		// Position and id 1 pick the export row; the view argument is null since the click is made
		// on the list itself.
		items.performItemClick(null, 1, 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog export = null;
		// The loop keeps the last MeasurementExportDialog it meets among the fragments.
		for (android.app.Fragment f : screen.activity.getFragmentManager().getFragments()) {
			if (f instanceof pl.com.norveno.android.libs.mlasextension.dialogs.MeasurementExportDialog) {
				export = (AlertDialog) ((DialogFragment) f).getDialog();
			}
		}
		// The lambda below needs an effectively final variable, and export is reassigned in the
		// loop, so it is copied.
		AlertDialog exportDialog = export;
		// The layer list is filled after the dialog opens, so the positive button is pressed only
		// once the list has a row.
		screen.waitFor(() -> ((ListView) exportDialog.findViewById(R.id.measurement_export_dialog_layersList)).getAdapter().getCount() > 0);
		exportDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File shapes = new File(new File(Environment.getExternalStorageDirectory(), "temp"), "shapes");
		// The check keeps returning false until the folder holds exactly one zip with the entry,
		// so polling lasts until the export has written it.
		screen.waitFor(() -> hasShapefile(shapes, "slupki.shp"));

		// Drawer -> data of surveys -> remove: the layer ticked and its removal confirmed.
		drawer.getView().findViewById(R.id.measuresSync).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		sync = (DialogFragment) screen.activity.getFragmentManager().findFragmentByTag("dialogFragment");
		((ListView) sync.getDialog().findViewById(R.id.data_dialog_list)).performItemClick(null, 2, 2);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog remove = (AlertDialog) ((DialogFragment) screen.activity.getFragmentManager()
				.findFragmentByTag(RemoveMeasurementsDialog.TAG)).getDialog();
		// The row view appears only after the dialog has loaded the layers, so it is polled for
		// before the click.
		screen.waitFor(() -> remove.findViewById(R.id.measurement_remove_row_layer_name) != null);
		remove.findViewById(R.id.measurement_remove_row_layer_name).performClick();
		remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Confirming opens a second alert, the latest shown, whose positive button is pressed too
		// before the record count is polled down to zero.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.waitFor(() -> AMLDatabase.getInstance().getNumberOfGeometries("slupki") == 0);
	}

	/** True once the export has written a zip in the folder that holds the entry. */
	private static boolean hasShapefile(File folder, String entry) {
		// Only names ending in .zip are listed; listFiles gives null while the folder does not
		// exist or cannot be read.
		File[] zips = folder.listFiles((d, n) -> n.endsWith(".zip"));
		// No zip means nothing has been written yet; more than one is also read as not done, so
		// the check never has to choose between zips.
		if (zips == null || zips.length != 1) {
			return false;
		}
		// try-with-resources closes the zip on every path; a file that cannot yet be opened as a
		// zip throws IOException, which gives false so that polling goes on.
		try (ZipFile z = new ZipFile(zips[0])) {
			return z.getEntry(entry) != null;
		} catch (java.io.IOException e) {
			return false;
		}
	}
}
