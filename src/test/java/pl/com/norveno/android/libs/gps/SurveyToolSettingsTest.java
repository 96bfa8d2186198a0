package pl.com.norveno.android.libs.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.tapSettingsRow;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * J35: Settings → survey tool (the measurements section, beside the GPS rows whose helpers it
 * uses): units → length → kilometres, and info panels → coordinates in WGS 84, are stored for the
 * survey tool.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class SurveyToolSettingsTest {

	@Test
	public void unitsAndPanelsChosenAreStored() throws Exception {
		MLasProSettingsActivity settings = MainScreen.open().openSettings();
		tapSettingsRow(settings, 10);
		AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(options).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog length = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(length).clickOnItem(1);
		length.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("KILOMETER", AppProperties.getInstance().getMeasurementLengthUnit());

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tapSettingsRow(settings, 10);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog panels = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(panels).clickOnItem(0);
		panels.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[COORDINATES_IN_WGS]", java.util.Arrays.toString(AppProperties.getInstance().getMeasurementToolVisibleInfoPanels()));
	}
}
