/*
 * Starts a local sync server with one account, records a point on a new survey layer and sets the
 * server login in the settings screen. Through the Data dialog it exports that layer. The export
 * activity and its service are built by hand from the intents the previous screen started, and the
 * service's onHandleIntent is run directly. The server must receive one zip holding "punkty.shp".
 * The server is kept in a field so the @After method stops it even when an assertion fails.
 */
package pl.com.norveno.android.libs.mlasextension.dataexport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.nextStartedService;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.vividsolutions.jts.geom.Coordinate;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.ExportMeasurementActivity;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.mapview.MapComponent;
import standin.SyncServerStandIn;

/**
 * The sync-server login is set from its settings row, then the Data dialog's survey export
 * zips the recorded survey layer and the export service logs in and uploads it to the server
 * stand-in, which receives the zip with the layer's shapefile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class ExportMeasurementToServerTest {

	private SyncServerStandIn server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void exportsSurveyLayerToServer() throws Exception {
		File served = Files.createTempDirectory("sync").toFile();
		// Tries to start the server through MainScreen.onFreePort with the given number and
		// factory.
		server = MainScreen.onFreePort(300_000, () -> new SyncServerStandIn(SyncServerStandIn.DEFAULT_PORT, served));
		server.addAccount("lesnik", "tajne");
		MainScreen screen = MainScreen.open();
		MapComponent map = screen.mapView.getMapComponent();
		map.setMapExtent(new MapExtent(500000, 500000, 500400, 500400), -1);

		// A point survey layer with one recorded point.
		screen.newSurveyLayer("Punkty", "Punkt", 0);
		SurveyTool tool = screen.startSurvey("punkty");
		MapPoint c = map.getMapCenter();
		tool.addNewPoint(new Coordinate(c.x, c.y));
		screen.applySurvey(tool);

		// The settings screen binds the SILP download service on start.
		pl.com.norveno.android.amldata.silp.SilpDownloadService silp = Robolectric
				.buildService(pl.com.norveno.android.amldata.silp.SilpDownloadService.class).create().get();
		// The settings screen binds this download service when it starts; registering the binder
		// in advance answers that bind.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new android.content.ComponentName(screen.activity, pl.com.norveno.android.amldata.silp.SilpDownloadService.class),
				silp.onBind(new Intent()));
		MLasProSettingsActivity settings = Robolectric.buildActivity(MLasProSettingsActivity.class).setup().get();
		// The login row opens the server login dialog.
		clickRow(settings, 13);
		AlertDialog login = dialog(settings, "ServerLoginCredentialsDialog");
		((EditText) login.findViewById(R.id.server_login_credentials_login_field)).setText("lesnik");
		((EditText) login.findViewById(R.id.server_login_credentials_password_field)).setText("tajne");
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Data -> survey export -> export of the preselected layer.
		clickRow(settings, 2);
		AlertDialog data = dialog(settings, "DataDialog");
		ListView rows = (ListView) data.findViewById(R.id.data_dialog_list);
		// The export row is found by its title text rather than by position; if the title
		// repeated, the last match would be used.
		int export = -1;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			if (settings.getString(R.string.measurement_export_settings_title)
					.equals(((android.widget.TextView) row.findViewById(R.id.data_dialog_list_row_title)).getText().toString())) {
				export = i;
			}
		}
		assertTrue(export >= 0);
		rows.performItemClick(rows.getAdapter().getView(export, null, rows), export, rows.getAdapter().getItemId(export));
		AlertDialog exportDialog = dialog(settings, "EXPORT DATA");
		// The export dialog fills its layer list asynchronously, so it waits until a layer is
		// preselected before confirming.
		screen.waitFor(() -> ((ListView) exportDialog.findViewById(R.id.measurement_export_dialog_layersList)).getAdapter().getCount() > 0);
		exportDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// A one-element array lets the lambda store its result, since captured locals must be
		// effectively final.
		Intent[] started = new Intent[1];
		screen.waitFor(() -> {
			Intent next;
			// Each getNextStartedActivity call consumes one queued intent, so unrelated intents
			// are skipped until the export activity turns up.
			while (started[0] == null && (next = shadowOf(settings).getNextStartedActivity()) != null) {
				if (ExportMeasurementActivity.class.getName().equals(next.getComponent().getClassName())) {
					started[0] = next;
				}
			}
			return started[0] != null;
		});
		ExportMeasurementActivity exportActivity = Robolectric.buildActivity(ExportMeasurementActivity.class, started[0]).setup().get();
		Intent service = nextStartedService(exportActivity, ExportMeasurementService.class);
		ExportMeasurementService exportService = Robolectric.buildService(ExportMeasurementService.class, service).create().get();
		// onHandleIntent is called directly, so the export runs on the test thread rather than on
		// a worker.
		exportService.onHandleIntent(service);
		screen.waitFor(() -> server.getUploads().size() == 1);
		try (ZipFile zip = new ZipFile(server.getUploads().get(0))) {
			assertTrue(zip.getEntry("punkty.shp") != null);
		}
		// The export activity finishes once the upload is done.
		screen.waitFor(exportActivity::isFinishing);
	}

	/**
	 * Clicks the settings row whose item id, not position, equals the given id, with a null view,
	 * then idles so any dialog it opens is committed. It throws AssertionError when no row has
	 * that id.
	 */
	private static void clickRow(MLasProSettingsActivity settings, int id) {
		ListView list = (ListView) settings.findViewById(pl.com.norveno.android.libs.mlas.R.id.settings_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == id) {
				list.performItemClick(null, i, id);
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no settings row " + id);
	}

	private static AlertDialog dialog(MLasProSettingsActivity settings, String tag) {
		// Idling first commits pending fragment transactions, so a dialog shown by the previous
		// click can be found by its tag.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DialogFragment fragment = (DialogFragment) settings.getFragmentManager().findFragmentByTag(tag);
		assertTrue(tag, fragment != null);
		return (AlertDialog) fragment.getDialog();
	}
}
