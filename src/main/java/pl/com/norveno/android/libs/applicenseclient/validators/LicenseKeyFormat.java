package pl.com.norveno.android.libs.applicenseclient.validators;

/**
 * The form a licence key is typed and stored in.
 */
public abstract class LicenseKeyFormat {

	/**
	 * @return true when the key, as the user typed it, is of this format.
	 */
	public abstract boolean validateLicenseKey(String licenseKey);

	/**
	 * @return the key in its stored form; null or empty stays as it is.
	 */
	public abstract String formatLicenseKey(String licenseKey);
}
