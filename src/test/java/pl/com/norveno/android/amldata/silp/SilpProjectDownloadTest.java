/*
 * Drives the full SILP download through the screens against SilpServerStandIn on the port the
 * app's form uses. It opens Settings → Data → SILP configuration, fills the connection form, waits
 * until SilpImportActivity lists two forestries, and selects both before generating the package.
 * It then waits for the main screen's question about importing the download, accepts it, and
 * follows the settings and import screens to ImportVectorDataService. The service's worker runs in
 * the test, and the test checks the layer's geometry count. Each step finds the next started
 * activity or service through the MainScreen helpers, so the steps must run in this order.
 */
package pl.com.norveno.android.amldata.silp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.nextStartedService;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.startNext;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.tapSettingsRow;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportResult;
import pl.com.norveno.android.amldata.dataimport.ImportVectorDataService;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.SilpConnectionDialog;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedImportDataActivity;
import standin.SilpServerStandIn;

/**
 * Settings → Data → SILP configuration; the form points at the SILP stand-in, both forestries are picked
 * and the package generated; the download service fetches it, the main screen offers to import it and the
 * import fills the project's forest layers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class SilpProjectDownloadTest {

	/**
	 * Runs everything posted to the main looper; used after each tap whose effect is posted.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void projectIsDownloadedFromSilpAndImported() throws Exception {
		// DEFAULT_PORT rather than 0, because the same port is typed into the connection form.
		SilpServerStandIn server = new SilpServerStandIn(SilpServerStandIn.DEFAULT_PORT, "silp", "silp",
				new File("src/main/assets/sql/forest_num_schema.sql"));
		try {
			MainScreen main = MainScreen.open();
			// openSettings also binds SilpDownloadService, which the download later relies on.
			MLasProSettingsActivity settings = main.openSettings();
			tapSettingsRow(settings, SettingsActivity.SettingsAdapterItemId.DATA);
			DialogFragment data = (DialogFragment) settings.getFragmentManager().findFragmentByTag(DataDialog.TAG);
			((ListView) data.getDialog().findViewById(R.id.data_dialog_list)).performItemClick(null, 1, 1);
			// Idling shows the connection dialog that the second Data row opens.
			idle();

			// The connection form: the stand-in's address and port, account, RDLP 01 and inspectorate 02 (n0102prod).
			AlertDialog form = (AlertDialog) ((DialogFragment) settings.getFragmentManager()
					.findFragmentByTag(SilpConnectionDialog.TAG)).getDialog();
			// ids and values are parallel: the field at index i gets the value at index i.
			int[] ids = { R.id.silp_config_address, R.id.silp_config_port, R.id.silp_config_login, R.id.silp_config_pass,
					R.id.silp_config_base_nr_rdlp, R.id.silp_config_base_nr_inspectorate };
			String[] values = { "127.0.0.1", String.valueOf(SilpServerStandIn.DEFAULT_PORT), "silp", "silp", "01", "02" };
			for (int i = 0; i < ids.length; i++) {
				((EditText) form.findViewById(ids[i])).setText(values[i]);
			}
			// Accepting the form starts SilpImportActivity, which startNext picks out from the
			// other started intents.
			form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			SilpImportActivity silp = startNext(settings, SilpImportActivity.class);
			// The forestry list is filled from the server off the main thread; waitFor idles the
			// looper for up to 30 s until it holds both forestries.
			main.waitFor(() -> {
				ListView list = (ListView) silp.findViewById(R.id.silp_area_tab_list);
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
			});
			// Select all picks both forestries before the generate menu item is chosen.
			silp.findViewById(R.id.silp_area_tab_select_all_checkBox).performClick();
			silp.onOptionsItemSelected(new RoboMenuItem(R.id.silp_menu_silp_generate));

			// The download ends with the main screen's question whether to import the project.
			String question = main.activity.getString(R.string.silp_import_finished_message);
			// Only the dialog whose message equals the import question counts, since another
			// dialog may be the latest one before the download ends.
			main.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& question.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
			// Accepting the question makes the main screen start the settings screen, which then
			// starts the import screen.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			MLasProSettingsActivity settings2 = startNext(main.activity, MLasProSettingsActivity.class);
			idle();
			ExtendedImportDataActivity importer = startNext(settings2, ExtendedImportDataActivity.class);
			importer.findViewById(R.id.new_base).performClick();
			importer.findViewById(R.id.ok).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			Intent start = nextStartedService(importer, ImportVectorDataService.class);
			// buildIntentService with handleIntent runs the worker on the test thread, so the
			// result is set when it returns.
			Robolectric.buildIntentService(ImportVectorDataService.class, start).create().handleIntent();
			assertEquals(AMLDatabaseImportResult.SUCCESS, ImportVectorDataService.getImportResult());
			// Eight polygons come from both forestries, where the single-forestry imports in the
			// other tests get four.
			assertEquals(8, AMLDatabase.getInstance().getNumberOfGeometries("wydz_pol"));
		} finally {
			// Stopped in finally so the fixed port is freed even when an assertion fails.
			server.stop();
		}
	}
}
