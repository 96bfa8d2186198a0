/*
 * Drives the app under Robolectric to check that a fix whose PDOP exceeds the configured limit
 * raises the PDOP toast. The test writes an NMEA file with two fixes and binds the GPS service. It
 * then stores the limit on the quality screen and the notice settings on the notifications screen.
 * Next it chooses the mock source with that file and presses the GPS button. Settings are saved
 * before localization starts, so the check on each replayed fix already sees the limit. The NMEA
 * helpers and the polling wait come from GpsSourcesTest.
 */
package pl.com.norveno.android.libs.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.startNext;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.tapSettingsRow;
import static pl.com.norveno.android.libs.gps.GpsSourcesTest.nmea;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Switch;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.mlas.activities.GPSQualityActivity;
import pl.com.norveno.android.libs.mlas.activities.NotificationConfigActivity;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * A maximum PDOP set on the GPS quality screen and the quality notice switched on (with toasts) on
 * the notifications screen; the replayed fix whose PDOP rises over the limit raises the PDOP notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class GpsQualityTest {

	/** Picks the list entry as a tap in the field's drop-down does. */
	private static void pick(AutoCompleteTextView field, int position) {
		// The list only carries the field's adapter, so the field's item-click listener gets a
		// parent holding the same entries that the drop-down would show.
		ListView list = new ListView(field.getContext());
		list.setAdapter(field.getAdapter());
		// The position is passed as both the position and the id, and no row view is given.
		field.getOnItemClickListener().onItemClick(list, null, position, position);
	}

	@Test
	public void pdopOverTheSetLimitRaisesTheNotice() throws Exception {
		MainScreen main = MainScreen.open();
		String gga = nmea("GPGGA,101500.00,5213.0000,N,02100.0000,E,1,04,0.9,110.0,M,34.0,M,,");
		String gsv = nmea("GPGSV,1,1,04,04,40,083,46,05,17,308,41,09,07,344,39,12,24,110,42");
		// The two fixes differ only in their GSA PDOP: 1.8 is under the 2.0 limit set below and
		// 3.5 is over it.
		File file = GpsSourcesTest.writeNmea(main.activity, gga, nmea("GPGSA,A,3,04,05,09,12,,,,,,,,,1.8,0.9,1.5"), gsv,
				gga, nmea("GPGSA,A,3,04,05,09,12,,,,,,,,,3.5,2.9,1.5"), gsv);
		GpsSourcesTest.serveGps(main.activity);
		MLasProSettingsActivity settings = main.openSettings();

		tapSettingsRow(settings, 17);
		GPSQualityActivity quality = startNext(settings, GPSQualityActivity.class);
		// Entry 2 of the PDOP list is the one that stores 2.0, as the next assertion checks.
		pick((AutoCompleteTextView) quality.findViewById(R.id.input_pdop), 2);
		SharedPreferences qualityPrefs = settings.getSharedPreferences("pl.com.norveno.android.gps_quality", Context.MODE_PRIVATE);
		assertEquals(2.0f, qualityPrefs.getFloat("maxPdop", -1f), 0f);

		tapSettingsRow(settings, 18);
		NotificationConfigActivity notices = startNext(settings, NotificationConfigActivity.class);
		((Switch) notices.findViewById(R.id.checkbox_toast)).performClick();
		pick((AutoCompleteTextView) notices.findViewById(R.id.input_gps_quality), 1);
		SharedPreferences validatorPrefs = settings.getSharedPreferences("pl.com.norveno.android.gps_validator", Context.MODE_PRIVATE);
		// These are the values that the toast switch and entry 1 of the quality list store.
		assertEquals(7, validatorPrefs.getInt("noticeMode", 0));
		assertEquals(1, validatorPrefs.getInt("gpsQuality", -1));

		GpsSourcesTest.chooseMockSource(settings, file);
		main.activity.findViewById(R.id.map_view_gpsButton).performClick();
		GpsMapComponent gps = MapComponent.getInstance().getGpsComponent();
		String notice = main.activity.getString(R.string.gps_notice_max_pdop);
		// Polls for up to 30 s, idling the main looper in 50 ms steps, until the toast with the
		// PDOP text has shown, and fails otherwise.
		GpsSourcesTest.step(() -> ShadowToast.showedToast(notice));
		// The last packet must be the second fix, with PDOP 3.5.
		assertTrue(gps.getLastGpsPacket().accuracy.getValueInPdop() > 2.0);
		// Localization is switched off again before the test ends.
		gps.setLocalizationEnabled(false);
	}
}
