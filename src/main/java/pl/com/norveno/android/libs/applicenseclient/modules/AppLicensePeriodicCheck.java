package pl.com.norveno.android.libs.applicenseclient.modules;

import android.util.Log;

/**
 * The weekly online re-check of a registered licence, run in the background. A refusal clears the
 * registration (see AppLicenseRegistrationModule.registerLicense), so the next start of the main
 * screen opens the licence screen; a connection error keeps the registration.
 */
public class AppLicensePeriodicCheck {

	private static final String TAG = AppLicensePeriodicCheck.class.getSimpleName();

	private static boolean running = false;

	public static synchronized void checkIt() {
		final AppLicenseRegistrationModule module = AppLicenseRegistrationModule.getInstance();
		if (module == null || running) {
			return;
		}
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AppRegisterLicenseOutput output = module.registerLicense(true);
					Log.i(TAG, "Periodic licence check: " + output.getResult());
				} finally {
					synchronized (AppLicensePeriodicCheck.class) {
						running = false;
					}
				}
			}
		}, TAG).start();
	}
}
