package pl.com.norveno.android.libs.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.ntrip.NTripService;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.ui.RtkConfigActivity;

import standin.NtripCasterStandIn;

/**
 * The RTK source registered with the GPS readers opens its configuration; on the base station tab the
 * user gives the NTRIP caster (the stand-in on this machine) and a login, picks a mount point from the
 * source table it serves, and saves; also after the screen was turned. Choosing the source in the GPS settings and reading the receiver:
 * {@link RtkReadingTest}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class RtkConfigTest {

	@Test
	public void ntripMountPointPickedFromTheCasterIsSaved() throws Exception {
		try (NtripCasterStandIn caster = new NtripCasterStandIn(0)) {
			MainScreen main = MainScreen.open();
			MLasProSettingsActivity settings = main.openSettings();
			// The RTK source is registered with the GPS readers; the test opens the configuration the reader names.
			GpsReader reader = GpsComponentFactory.getInstance().getGpsComponentByResId(R.string.rtk_component_name);
			assertEquals(GpsReader.ConfigType.CONFIG_ACTIVITY, reader.getConfigType());
			RtkConfigActivity rtk = Robolectric.buildActivity(RtkConfigActivity.class,
					reader.getConfigActivityIntent(settings)).setup().get();

			ListView services = baseStationMountPoints(rtk, caster);
			assertEquals(NtripCasterStandIn.SOURCES.length, services.getAdapter().getCount());
			int krak = -1;
			for (int i = 0; i < services.getAdapter().getCount(); i++) {
				if ("KRAK_RTCM3".equals(((NTripService) services.getAdapter().getItem(i)).getCode())) {
					krak = i;
				}
			}
			assertTrue("mount point KRAK_RTCM3 not listed", krak >= 0);
			shadowOf(services).performItemClick(krak);
			shadowOf(Looper.getMainLooper()).idle();

			rtk.findViewById(R.id.save).performClick();
			assertTrue(rtk.isFinishing());
			GpsProperties props = GpsProperties.getInstance();
			assertEquals("127.0.0.1", props.getPreference("rtkAddress"));
			assertEquals(String.valueOf(caster.getPort()), props.getPreference("rtkPort"));
			assertEquals("geodeta", props.getPreference("rtkUser"));
			assertTrue(props.getPreference("rtkMountpoint"), props.getPreference("rtkMountpoint").contains("KRAK_RTCM3"));
			assertNotNull(settings.getSharedPreferences("pl.com.norveno.android.libs.gps.ntrip", 0).getStringSet(
					"ntrip#127.0.0.1:" + caster.getPort(), null));

			// Opened again and turned before the pick: the choice reaches the page on screen and is saved.
			ActivityController<RtkConfigActivity> turned = Robolectric.buildActivity(RtkConfigActivity.class,
					reader.getConfigActivityIntent(settings)).setup();
			turned.recreate();
			rtk = turned.get();
			services = baseStationMountPoints(rtk, caster);
			shadowOf(services).performItemClick(0);
			shadowOf(Looper.getMainLooper()).idle();
			String picked = ((NTripService) services.getAdapter().getItem(0)).getCode();
			assertTrue(picked, !"KRAK_RTCM3".equals(picked));
			rtk.findViewById(R.id.save).performClick();
			assertTrue(props.getPreference("rtkMountpoint"), props.getPreference("rtkMountpoint").contains(picked));
		}
	}

	/** The base-station tab filled in for the caster (user "geodeta"), and the mount-point list it offers. */
	static ListView baseStationMountPoints(RtkConfigActivity rtk, NtripCasterStandIn caster) throws InterruptedException {
		rtk.getActionBar().selectTab(rtk.getActionBar().getTabAt(1));
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) rtk.findViewById(R.id.input_username)).setText("geodeta");
		((EditText) rtk.findViewById(R.id.input_password)).setText("haslo");
		((EditText) rtk.findViewById(R.id.input_host)).setText("127.0.0.1");
		((EditText) rtk.findViewById(R.id.input_port)).setText(String.valueOf(caster.getPort()));
		rtk.findViewById(R.id.select_service_btn).performClick();
		GpsSourcesTest.step(() -> rtk.getFragmentManager().findFragmentByTag("dialog") != null);
		DialogFragment list = (DialogFragment) rtk.getFragmentManager().findFragmentByTag("dialog");
		ListView services = (ListView) list.getDialog().findViewById(R.id.service_list);
		shadowOf(services).populateItems();
		return services;
	}
}
