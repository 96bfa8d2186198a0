/*
 * Starts a local licence server on the port of the configured service URL, gives the device an
 * Android id, and makes sure the registration module singleton exists with no key. It then drives
 * the licence screen. A malformed key is rejected on the device with no request. A well-formed key
 * is sent once in normalized form and refused, after which the module reports the app as not
 * registered. A second screen instance shows the stored key, so the first attempt saved it. The
 * server is stopped after the test so its port is free for later runs.
 */
package pl.com.norveno.android.libs.applicenseclient.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegistrationStatus;
import standin.LicenseServerStandIn;

/**
 * A licence key typed on the licence screen is checked for its format, then registered
 * against the licence server stand-in (on the loopback port of R.string.applicenseclient_service_url),
 * which refuses; the app stays unregistered and the screen stays open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppLicenseActivityTest {

	private LicenseServerStandIn server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void registrationIsRefusedAndAppStaysUnregistered() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Uri url = Uri.parse(app.getString(R.string.applicenseclient_service_url));
		// The service URL must be loopback, or the request would not reach the local server.
		assertEquals("127.0.0.1", url.getHost());
		server = new LicenseServerStandIn(url.getPort());
		// The device gets an ANDROID_ID before the module is created.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// The module is a singleton that may survive from an earlier test. It is created only when
		// missing, and the next assertion requires that it holds no key either way.
		if (AppLicenseRegistrationModule.getInstance() == null) {
			AppLicenseRegistrationModule.registerInstance(app);
		}
		AppLicenseRegistrationModule module = AppLicenseRegistrationModule.getInstance();
		assertEquals(AppRegistrationStatus.NO_LICENSE_KEY, module.getRegistrationStatus());

		AppLicenseActivity activity = Robolectric.buildActivity(AppLicenseActivity.class).setup().get();
		EditText key = activity.findViewById(R.id.applicenseclient_license_key);
		Button register = activity.findViewById(R.id.applicenseclient_register_button);
		TextView result = activity.findViewById(R.id.applicenseclient_result);

		// This key fails the format check on the screen, as the request count of 0 confirms.
		key.setText("12-XYZ");
		register.performClick();
		assertEquals(app.getString(R.string.applicenseclient_license_key_invalid_format), result.getText().toString());
		assertEquals(0, server.getRequestCount());
		assertEquals(AppRegistrationStatus.NO_LICENSE_KEY, module.getRegistrationStatus());

		// Sixteen hex digits with spaces, which the server must receive upper-cased in groups of
		// four joined by hyphens.
		key.setText("1a2b 3c4d 5e6f 7a8b");
		register.performClick();
		long end = System.currentTimeMillis() + 20000;
		// The button is enabled again when the request ends. Sleeping and then idling lets the
		// background result post to the main thread, and the loop gives up after 20 seconds.
		while (!register.isEnabled() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("registration did not end", register.isEnabled());
		assertEquals(1, server.getRequestCount());
		assertEquals("1A2B-3C4D-5E6F-7A8B", server.getLastLicenseKey());
		assertEquals(app.getString(R.string.applicenseclient_result_license_key_not_found), result.getText().toString());
		// Uses refresh instead of the cached status, so the value reflects the state left by the
		// refused registration.
		assertEquals(AppRegistrationStatus.APP_WAS_NOT_REGISTERED, module.refreshAppRegistrationStatus());
		assertFalse(activity.isFinishing());

		// opened again, the screen shows the stored key and the app still unregistered
		AppLicenseActivity again = Robolectric.buildActivity(AppLicenseActivity.class).setup().get();
		// A new instance reading the normalized key shows that the key was stored even though the
		// registration was refused.
		assertEquals("1A2B-3C4D-5E6F-7A8B", ((EditText) again.findViewById(R.id.applicenseclient_license_key)).getText().toString());
		assertEquals(app.getString(R.string.applicenseclient_status_not_registered),
				((TextView) again.findViewById(R.id.applicenseclient_status)).getText().toString());
	}
}
