/*
 * Drives the move of the app's data to a second storage through the settings screens, the location
 * picker and the switcher. Robolectric does not chain activity results on its own, so the test
 * passes each result up by hand: from picker to settings, then from settings to the main screen.
 * The transfer service is built in the test and its binder is registered for binding. The switcher
 * then runs the move, and the test checks the storage path and that the current project exists
 * under the new projects folder.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.startNext;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.tapSettingsRow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import pl.com.norveno.android.amldata.AppDataTransferService;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Settings → Data → move data; a second storage is picked, the move confirmed, and the transfer service
 * copies the projects there and points the app's storage path at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class AppDataTransferTest {

	@Test
	public void projectsAreMovedToOtherStorage() throws Exception {
		MainScreen main = MainScreen.open();
		// Read before the move, to look for the same project name at the new location afterwards.
		String project = AppProperties.getInstance().getCurrentProjectName();
		// Registers a second external storage directory named "sdcard1" that the picker can offer.
		File card = ShadowEnvironment.addExternalDir("sdcard1");
		MLasProSettingsActivity settings = main.openSettings();
		tapSettingsRow(settings, SettingsActivity.SettingsAdapterItemId.DATA);
		DialogFragment data = (DialogFragment) settings.getFragmentManager().findFragmentByTag(DataDialog.TAG);
		ListView options = (ListView) data.getDialog().findViewById(R.id.data_dialog_list);
		// Taps the last entry of the data dialog's list, which this test treats as the move
		// option.
		options.performItemClick(null, options.getAdapter().getCount() - 1, 0);
		// The picker intent that settings started for a result, reused below to build the picker
		// and to route its result back.
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		AppDataLocationPickerActivity picker = Robolectric.buildActivity(AppDataLocationPickerActivity.class, pick).setup().get();

		// A second storage with room to spare, as the directory picker hands it to the screen, and the move confirmed.
		ShadowStatFs.registerStats(card, 1000000, 900000, 900000);
		picker.onFilePicked(card);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work posted to the main thread by the confirmation, so the picker finishes.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(picker.isFinishing());
		// Hands the picker's result code and intent to settings, as the system would.
		shadowOf(settings).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertTrue(settings.isFinishing());
		// Passes the settings result on to the main screen, which then starts the switcher.
		shadowOf(main.activity).receiveResult(new Intent(main.activity, MLasProSettingsActivity.class),
				shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

		Intent transfer = new Intent(main.activity, AppDataTransferService.class);
		// Without this registration, a bindService call for AppDataTransferService would find no
		// service; the binder comes from a service built and created in the test.
		shadowOf(main.activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(main.activity, AppDataTransferService.class),
				Robolectric.buildService(AppDataTransferService.class, transfer).create().get().onBind(transfer));
		AppDataLocationSwitcherActivity switcher = startNext(main.activity, AppDataLocationSwitcherActivity.class);
		// Polls until the switcher finishes, since the transfer completes asynchronously.
		main.waitFor(switcher::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(switcher).getResultCode());
		assertEquals(card.getAbsolutePath(), AppProperties.getInstance().getExternalStoragePath());
		assertTrue(new File(AppProperties.getInstance().getProjectsPath(), project).isDirectory());
	}
}
