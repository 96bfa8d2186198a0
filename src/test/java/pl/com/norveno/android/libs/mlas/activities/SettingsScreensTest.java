package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.nextStartedService;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.startNext;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.tapSettingsRow;

import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProAboutActivity;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateService;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapViewColorFilter;

import standin.UpdateServerStandIn;

/**
 * Settings, about and update screens started from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class SettingsScreensTest {

	/**
	 * The offline-mode row switches offline mode and the colour filter is set; the action-bar home opens the about screen
	 * with the app version and the licence status; "check now" on the update screen finds the
	 * newer version the update server offers, and keeps the automatic-check choice made before it. One test, as the app's
	 * singletons live once per run.
	 */
	@Test
	public void settingsAboutAndUpdateScreens() throws Exception {
		MainScreen main = MainScreen.open();

		// The offline-mode row.
		MLasProSettingsActivity settings = main.openSettings();
		boolean before = AppProperties.getInstance().getOfflineMode();
		tapSettingsRow(settings, SettingsActivity.SettingsAdapterItemId.OFFLINE_MODE);
		assertNotEquals(before, AppProperties.getInstance().getOfflineMode());
		assertEquals(!before, main.mapView.getMapComponent().isOfflineMode());
		tapSettingsRow(settings, SettingsActivity.SettingsAdapterItemId.OFFLINE_MODE);
		assertEquals(before, AppProperties.getInstance().getOfflineMode());
		// ... and the colour-filter row picks grey scale, which the map takes when settings close.
		tapSettingsRow(settings, SettingsActivity.SettingsAdapterItemId.COLOR_FILTER);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(MapViewColorFilter.GRAY_SCALE.ordinal());
		settings.onBackPressed();
		shadowOf(main.activity).receiveResult(new Intent(main.activity, MLasProSettingsActivity.class),
				shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals(MapViewColorFilter.GRAY_SCALE.filterId, AppProperties.getInstance().getColorFilter());
		settings = main.openSettings();

		// The about screen.
		main.activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		MLasProAboutActivity about = startNext(main.activity, MLasProAboutActivity.class);
		String version = ((TextView) about.findViewById(R.id.app_about_app_version)).getText().toString();
		assertTrue(version, version.endsWith("1.0"));
		assertTrue(about.findViewById(R.id.app_about_app_license_registration_status).performClick());
		assertNotNull("licence screen not started", shadowOf(about).getNextStartedActivity());

		// The update screen.
		int port = Uri.parse(main.activity.getString(R.string.url_to_update_file)).getPort();
		UpdateServerStandIn server = new UpdateServerStandIn(port, 2,
				main.activity.getString(R.string.applicenseclient_app_code),
				main.activity.getString(R.string.applicenseclient_app_version));
		try {
			tapSettingsRow(settings, SettingsActivity.SettingsAdapterItemId.UPDATE);
			UpdateActivity update = startNext(settings, UpdateActivity.class);
			CheckBox autoCheck = (CheckBox) update.findViewById(R.id.update_layout_check_automaticly);
			boolean autoCheckWanted = !autoCheck.isChecked();
			autoCheck.setChecked(autoCheckWanted);
			update.findViewById(R.id.update_layout_check_now).performClick();
			Intent serviceIntent = nextStartedService(update, AppUpdateService.class);
			Robolectric.buildIntentService(AppUpdateService.class, serviceIntent).create().handleIntent();
			main.waitFor(() -> update.getFragmentManager().findFragmentByTag(ApplicationUpdateAvailableDialog.TAG) != null);
			assertTrue(AppProperties.getInstance().getNewVersionAvailable());
			// The automatic-check choice changed before "check now" is kept when the result arrives.
			assertEquals(autoCheckWanted, autoCheck.isChecked());
			assertEquals(autoCheckWanted, AppProperties.getInstance().getAutoUpdateCheck());
		} finally {
			server.stop();
		}
	}
}
