package pl.com.norveno.android.libs.applicenseclient.modules;

/**
 * Registration state as AppLicenseRegistrationModule evaluates it.
 */
public enum AppRegistrationStatus {
	UNKNOWN,
	NO_LICENSE_KEY,
	APP_WAS_NOT_REGISTERED,
	DEVICE_TIME_WAS_SET_BACK,
	APP_LICENSE_WAS_EXPIRED,
	UNLOCKING_KEY_IS_NOT_VALID,
	APP_WAS_REGISTERED
}
