package pl.com.norveno.android.libs.applicenseclient.modules;

/**
 * Outcome of AppLicenseRegistrationModule.registerLicense: the server's refusals (the names of
 * AppLicenseRegisterResult) and the errors on this side.
 */
public enum AppRegisterLicenseResult {
	SUCCESS,
	LICENSE_KEY_NOT_FOUND,
	LICENSE_KEY_EXPIRED,
	LICENSE_KEY_BLOCKED,
	DEVICE_LIMIT_EXCEEDED,
	APP_NOT_LICENSED,
	UNLOCKING_KEY_DOES_NOT_MATCH,
	SERVICE_CONNECTION_ERROR,
	SSL_CONNECTION_CANNOT_BE_ESTABLISHED,
	UNKNOWN_ERROR
}
