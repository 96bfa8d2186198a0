/*
 * Asks SilpServerStandIn, through MLasForestryService, for the first forestry's package and saves
 * it as a zip in the external cache. It then follows the user's path: Settings → Data runs its
 * command, the first row opens ExtendedImportDataActivity, the zip is handed over as the picked
 * file, and a new database is chosen and confirmed. Robolectric does not run the started service
 * by itself, so the test builds ImportVectorDataService from the captured intent and calls its
 * worker directly. Finally it checks the static import result and the number of forest subarea
 * geometries.
 */
package pl.com.norveno.android.amldata.dataimport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.nextStartedService;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.silp.MLasForestryService;
import pl.com.norveno.android.amldata.silp.SilpForestryItem;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedImportDataActivity;
import standin.SilpServerStandIn;

/**
 * A forest data package (zip of a SILP export, here asked of the SILP stand-in) picked in
 * Data → import data, as a new database, fills the project's forest layers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class ForestDataImportTest {

	@Test
	public void forestPackageIsImportedAsNewDatabase() throws Exception {
		// open returns only once the map view is initialised.
		MainScreen main = MainScreen.open();
		File zip = new File(main.activity.getExternalCacheDir(), "nadlesnictwo.zip");
		// Port 0 is passed, and both service calls take the real port from getPort.
		SilpServerStandIn server = new SilpServerStandIn(0, "silp", "silp", new File("src/main/assets/sql/forest_num_schema.sql"));
		try {
			MLasForestryService service = new MLasForestryService();
			SilpForestryItem[] forestries = service.getForestryArray("127.0.0.1", server.getPort(), "silp", "silp", SilpServerStandIn.DB_NAME);
			// Asks for the package of the first forestry: years 2020 to 2024, four layers and the
			// "ewidencja" set, and returns the link to download it from.
			String link = service.getProjectLink("127.0.0.1", server.getPort(), "silp", "silp", SilpServerStandIn.DB_NAME,
					"2020", "2024", new String[] { "nadl_pol", "les_pol", "oddz_pol", "wydz_pol" }, new String[] { "ewidencja" },
					new String[] { forestries[0].forestryAddress });
			// The package is copied while the server still runs; the finally block stops the
			// server whether or not the download worked.
			try (InputStream in = new URL(link).openStream()) {
				Files.copy(in, zip.toPath());
			}
		} finally {
			server.stop();
		}

		// Settings → Data: the command the settings row runs; its "import data" row.
		CommandFactoryContainer.getInstance().getFactory(ShowDataManagementDialogCommandFactory.class)
				.createCommand(main.activity, null, false).executeCommand();
		// Idling runs the dialog's fragment transaction, so the tag lookup below finds it.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment data = (DialogFragment) main.activity.getFragmentManager().findFragmentByTag(DataDialog.TAG);
		ListView rows = (ListView) data.getDialog().findViewById(R.id.data_dialog_list);
		rows.performItemClick(null, 0, 0);
		// Robolectric does not start the activity; its intent is read from the shadow and the
		// activity is built from it below.
		Intent next = shadowOf(main.activity).getNextStartedActivity();
		assertEquals(ExtendedImportDataActivity.class.getName(), next.getComponent().getClassName());
		ExtendedImportDataActivity importer = Robolectric.buildActivity(ExtendedImportDataActivity.class, next).setup().get();
		// onFilePicked hands the zip over as if chosen in the file picker.
		importer.onFilePicked(zip);
		// new_base selects importing as a new database; ok then asks for a confirmation, which the
		// positive button accepts.
		importer.findViewById(R.id.new_base).performClick();
		importer.findViewById(R.id.ok).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// If no such service was started, nextStartedService fails and shows the latest toast's
		// text.
		Intent start = nextStartedService(importer, ImportVectorDataService.class);
		// The intent service's worker: the import runs to its end.
		Robolectric.buildService(ImportVectorDataService.class, start).create().get().onHandleIntent(start);
		assertEquals(AMLDatabaseImportResult.SUCCESS, ImportVectorDataService.getImportResult());
		// Four subarea polygons, the same count that SilpPackageImportTest gets for this forestry.
		assertEquals(4, AMLDatabase.getInstance().getNumberOfGeometries("wydz_pol"));
	}
}
