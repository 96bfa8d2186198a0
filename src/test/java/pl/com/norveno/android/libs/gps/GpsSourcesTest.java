package pl.com.norveno.android.libs.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.gps.GPSSettingsDialogFragment;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogMock;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.gps.service.GpsReaderMock;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.activities.GpsSatelliteStatusActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The internal GPS (API) source chosen in Settings → GPS localization shows its accuracy
 * warning; the mock NMEA source chosen there and given an NMEA file in its config dialog; the
 * GPS button then shows and follows the position replayed from the file; the satellite status
 * screen opened from the GPS info button counts the satellites.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class GpsSourcesTest {

	/** NMEA lines as a receiver sends them, with their checksums. */
	public static String nmea(String body) {
		int sum = 0;
		for (char c : body.toCharArray()) {
			sum ^= c;
		}
		return "$" + body + String.format("*%02X", sum);
	}

	static final String[] TRACK = {
			nmea("GPGGA,101500.00,5213.0000,N,02100.0000,E,1,04,0.9,110.0,M,34.0,M,,"),
			nmea("GPGSA,A,3,04,05,09,,,,,,,,,,1.8,0.9,1.5"),
			nmea("GPGSV,1,1,04,04,40,083,46,05,17,308,41,09,07,344,39,12,24,110,42"),
			nmea("GPVTG,054.7,T,034.4,M,005.5,N,010.2,K,A") };

	static void step(MainScreen.Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("condition not reached", condition.holds());
	}

	/** The GPS service as the system binds it for the app. */
	static void serveGps(Activity activity) {
		Intent bind = new Intent(activity, GPSService.class);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(activity, GPSService.class),
				Robolectric.buildService(GPSService.class, bind).create().get().onBind(bind));
	}

	/** Settings → GPS localization: picks the mock source and gives its config dialog the file. */
	static void chooseMockSource(Activity settings, File file) {
		tapSettingsRow(settings, 1);
		GPSSettingsDialogFragment gpsSettings = (GPSSettingsDialogFragment) settings.getFragmentManager()
				.findFragmentByTag("GPS");
		assertNotNull("GPS settings dialog not shown", gpsSettings);
		gpsSettings.getView().findViewById(R.string.mockGPS).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment config = (DialogFragment) settings.getFragmentManager().findFragmentByTag("gpsConfigDialogTag");
		assertTrue("mock config dialog not shown", config instanceof GpsComponentConfigDialogMock);
		AlertDialog dialog = (AlertDialog) config.getDialog();
		((EditText) dialog.findViewById(R.id.gps_mock_nmea_path)).setText(file.getAbsolutePath());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, gpsSettings.getView().findViewById(R.id.configure).getVisibility());
		gpsSettings.getView().findViewById(R.id.close).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static File writeNmea(Activity activity, String... lines) throws java.io.IOException {
		File file = new File(activity.getExternalFilesDir(null), "track.nmea");
		try (FileWriter out = new FileWriter(file)) {
			for (String line : lines) {
				out.write(line + "\n");
			}
		}
		return file;
	}

	@Test
	public void mockSourceChosenInSettingsShowsFollowedPositionAndSatellites() throws Exception {
		MainScreen main = MainScreen.open();
		File file = writeNmea(main.activity, TRACK);
		serveGps(main.activity);

		// Settings → GPS localization → the mock source → its config dialog takes the file.
		MLasProSettingsActivity settings = main.openSettings();
		// The internal GPS (API) first: its accuracy warning shows.
		tapSettingsRow(settings, 1);
		settings.getFragmentManager().findFragmentByTag("GPS").getView().findViewById(R.string.internalGPSapi)
				.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog warning = (AlertDialog) ((DialogFragment) settings.getFragmentManager()
				.findFragmentByTag("gpsConfigDialogTag")).getDialog();
		assertEquals(settings.getString(R.string.internalGPSapiWarning),
				((TextView) warning.findViewById(R.id.common_info_not_show_again_helpMessage)).getText().toString());
		warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		((DialogFragment) settings.getFragmentManager().findFragmentByTag("GPS")).dismiss();
		chooseMockSource(settings, file);
		GpsMapComponent gps = MapComponent.getInstance().getGpsComponent();
		assertEquals(file.getAbsolutePath(), GpsProperties.getInstance().getPreference("mockNmeaLogPath"));
		assertEquals(R.string.mockGPS, AppProperties.getInstance().getGpsSource());
		assertTrue(gps.getGpsComponent() instanceof GpsReaderMock);

		// The GPS button turns localization and (the first time) tracking on; the replayed fix
		// is shown and the map centred on it.
		main.activity.findViewById(R.id.map_view_gpsButton).performClick();
		step(() -> gps.getLastGpsPacket() != null && gps.getLastGpsPacket().latitude != 0);
		GpsPacketData packet = gps.getLastGpsPacket();
		assertEquals(52.216667, packet.latitude, 1e-5);
		assertEquals(21.0, packet.longitude, 1e-5);
		assertTrue(AppProperties.getInstance().getLocalizationEnabled());
		assertTrue(AppProperties.getInstance().getPositionTracking());
		assertTrue("packet not valid", packet.isValid);
		MapPoint expected = new SRSTransformation(4326, 2180).transform(new MapPoint(21.0, 52.216667));
		step(() -> {
			MapPoint c = MapComponent.getInstance().getMapCenter();
			return Math.abs(c.x - expected.x) < 5 && Math.abs(c.y - expected.y) < 5;
		});

		// The GPS info button opens the satellite status; 3 of the 4 satellites in view are
		// used in the fix.
		View infoButton = main.activity.findViewById(R.id.gps_info_btn);
		assertNotNull("GPS info button not shown", infoButton);
		infoButton.performClick();
		GpsSatelliteStatusActivity status = startNext(main.activity, GpsSatelliteStatusActivity.class);
		TextView info = (TextView) status.findViewById(R.id.gps_info);
		step(() -> info.getText().toString().contains("SATS: 3/4"));
		gps.setLocalizationEnabled(false);
	}
}
