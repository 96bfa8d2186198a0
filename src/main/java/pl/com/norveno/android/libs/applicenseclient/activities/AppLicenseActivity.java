/*
 * Shows the licence registration state, accepts a licence key and registers it through the shared
 * AppLicenseRegistrationModule. Checking and storing the key happen on the UI thread. The
 * registration itself runs on a worker thread, and its output is posted back with runOnUiThread,
 * where the button and progress are restored and the status is read again. When the module then
 * reports the app registered, the screen returns RESULT_OK and closes.
 */
package pl.com.norveno.android.libs.applicenseclient.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import pl.com.norveno.android.libs.applicenseclient.R;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegisterLicenseOutput;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegisterLicenseResult;
import pl.com.norveno.android.libs.applicenseclient.modules.AppRegistrationStatus;

/**
 * Licence screen: shows the registration status, takes a licence key and registers it with the
 * licence server. A key of the wrong format is refused before any request. The screen closes
 * once the app is registered.
 */
public class AppLicenseActivity extends Activity {

	private AppLicenseRegistrationModule module;

	private EditText licenseKeyEdit;
	private Button registerButton;
	private View progress;
	private TextView statusText;
	private TextView resultText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applicenseclient_activity_app_license);
		// The module must already exist, since its stored key and status fill the form right away
		// on every creation.
		module = AppLicenseRegistrationModule.getInstance();

		licenseKeyEdit = (EditText) findViewById(R.id.applicenseclient_license_key);
		registerButton = (Button) findViewById(R.id.applicenseclient_register_button);
		progress = findViewById(R.id.applicenseclient_progress);
		statusText = (TextView) findViewById(R.id.applicenseclient_status);
		resultText = (TextView) findViewById(R.id.applicenseclient_result);

		licenseKeyEdit.setText(module.getAppLicenseKey());
		showStatus(module.getRegistrationStatus());

		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
	}

	private void register() {
		// Surrounding whitespace is dropped before the checks, so an entry of only spaces counts
		// as empty.
		String licenseKey = licenseKeyEdit.getText().toString().trim();
		if (licenseKey.length() == 0) {
			resultText.setText(R.string.applicenseclient_license_key_empty);
			return;
		}
		// A false return means the key is of the wrong format; the method returns before any
		// registration starts.
		if (!module.setAppLicenseKey(licenseKey)) {
			resultText.setText(R.string.applicenseclient_license_key_invalid_format);
			return;
		}
		// The field is refilled from the module so the user sees the key in the form the module
		// stored, not as typed.
		licenseKeyEdit.setText(module.getAppLicenseKey());
		showStatus(module.getRegistrationStatus());
		resultText.setText(R.string.applicenseclient_registering);
		// The disabled button stops a second click from starting another registration thread while
		// one is running.
		registerButton.setEnabled(false);
		progress.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the UI thread because registration waits on the server; the output is
				// handed back to the UI thread, which alone may touch the views.
				final AppRegisterLicenseOutput output = module.registerLicense(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showRegisterResult(output);
					}
				});
			}
		}, "AppLicenseRegistration").start();
	}

	private void showRegisterResult(AppRegisterLicenseOutput output) {
		registerButton.setEnabled(true);
		progress.setVisibility(View.GONE);
		resultText.setText(resultMessage(output.getResult()));
		// The status is read from the module rather than inferred from the result code, so closing
		// depends only on the module's state.
		AppRegistrationStatus status = module.getRegistrationStatus();
		showStatus(status);
		if (status == AppRegistrationStatus.APP_WAS_REGISTERED) {
			Toast.makeText(this, R.string.applicenseclient_result_success, Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		}
	}

	private void showStatus(AppRegistrationStatus status) {
		int resId;
		switch (status) {
			case NO_LICENSE_KEY: resId = R.string.applicenseclient_status_no_license_key; break;
			case APP_WAS_NOT_REGISTERED: resId = R.string.applicenseclient_status_not_registered; break;
			case DEVICE_TIME_WAS_SET_BACK: resId = R.string.applicenseclient_status_time_set_back; break;
			case APP_LICENSE_WAS_EXPIRED: resId = R.string.applicenseclient_status_expired; break;
			case UNLOCKING_KEY_IS_NOT_VALID: resId = R.string.applicenseclient_status_unlocking_key_invalid; break;
			case APP_WAS_REGISTERED: resId = R.string.applicenseclient_status_registered; break;
			// UNKNOWN and any constant not listed above show the unknown status text.
			default: resId = R.string.applicenseclient_status_unknown; break;
		}
		statusText.setText(resId);
	}

	private static int resultMessage(AppRegisterLicenseResult result) {
		switch (result) {
			case SUCCESS: return R.string.applicenseclient_result_success;
			case LICENSE_KEY_NOT_FOUND: return R.string.applicenseclient_result_license_key_not_found;
			case LICENSE_KEY_EXPIRED: return R.string.applicenseclient_result_license_key_expired;
			case LICENSE_KEY_BLOCKED: return R.string.applicenseclient_result_license_key_blocked;
			case DEVICE_LIMIT_EXCEEDED: return R.string.applicenseclient_result_device_limit_exceeded;
			case APP_NOT_LICENSED: return R.string.applicenseclient_result_app_not_licensed;
			case UNLOCKING_KEY_DOES_NOT_MATCH: return R.string.applicenseclient_result_unlocking_key_does_not_match;
			case SERVICE_CONNECTION_ERROR: return R.string.applicenseclient_result_connection_error;
			case SSL_CONNECTION_CANNOT_BE_ESTABLISHED: return R.string.applicenseclient_result_ssl_error;
			// UNKNOWN_ERROR and any result not listed above fall back to the generic error text.
			default: return R.string.applicenseclient_result_unknown_error;
		}
	}
}
