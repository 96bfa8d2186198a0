package pl.com.norveno.android.libs.applicenseclient.interfaces;

/**
 * The "registrationResult" names the licence server answers with. Every name but SUCCESS is
 * also a constant of AppRegisterLicenseResult.
 */
public enum AppLicenseRegisterResult {
	SUCCESS,
	LICENSE_KEY_NOT_FOUND,
	LICENSE_KEY_EXPIRED,
	LICENSE_KEY_BLOCKED,
	DEVICE_LIMIT_EXCEEDED,
	APP_NOT_LICENSED
}
