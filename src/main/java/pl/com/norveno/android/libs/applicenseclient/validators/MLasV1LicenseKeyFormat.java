package pl.com.norveno.android.libs.applicenseclient.validators;

import java.util.Locale;

/**
 * Version 1 keys: 16 hex digits in four groups of four, "1A2B-3C4D-5E6F-7A8B". Typed keys may
 * use lower case and leave out the dashes or put spaces around them.
 */
public class MLasV1LicenseKeyFormat extends LicenseKeyFormat {

	private static final int GROUPS = 4;
	private static final int GROUP_LENGTH = 4;

	private static String digitsOf(String licenseKey) {
		return licenseKey.replaceAll("[\\s-]", "").toUpperCase(Locale.ENGLISH);
	}

	@Override
	public boolean validateLicenseKey(String licenseKey) {
		return licenseKey != null && digitsOf(licenseKey).matches("[0-9A-F]{" + (GROUPS * GROUP_LENGTH) + "}");
	}

	@Override
	public String formatLicenseKey(String licenseKey) {
		if (licenseKey == null || licenseKey.length() == 0) {
			return licenseKey;
		}
		String digits = digitsOf(licenseKey);
		StringBuilder formatted = new StringBuilder();
		for (int i = 0; i < digits.length(); i += GROUP_LENGTH) {
			if (i > 0) {
				formatted.append('-');
			}
			formatted.append(digits, i, Math.min(i + GROUP_LENGTH, digits.length()));
		}
		return formatted.toString();
	}
}
