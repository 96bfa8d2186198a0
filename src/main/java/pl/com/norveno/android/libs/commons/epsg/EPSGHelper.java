/*
 * Converts between EPSG reference strings and integer codes: parsing trims the input, checks the
 * prefix ignoring case and reports every failure, null included, as the checked NotAnEPSGString.
 */
package pl.com.norveno.android.libs.commons.epsg;

import java.util.Locale;

/**
 * Parses EPSG references such as "EPSG:2180".
 */
public final class EPSGHelper {

	public static final String EPSG_PREFIX = "EPSG:";

	private EPSGHelper() {
	}

	public static class NotAnEPSGString extends Exception {
		private static final long serialVersionUID = 1L;

		public NotAnEPSGString(String value) {
			super("Not an EPSG string: " + value);
		}
	}

	/**
	 * "EPSG:2180" (any case, surrounding spaces allowed) gives 2180.
	 */
	public static int getEpsgCodeFromEpsgString(String value) throws NotAnEPSGString {
		if (value == null) {
			throw new NotAnEPSGString(null);
		}
		String s = value.trim();
		// Upper-casing only for the test lets "epsg:2180" pass.
		if (!s.toUpperCase(Locale.ENGLISH).startsWith(EPSG_PREFIX)) {
			throw new NotAnEPSGString(value);
		}
		try {
			// Spaces after the colon are allowed, so "EPSG: 2180" gives 2180.
			return Integer.parseInt(s.substring(EPSG_PREFIX.length()).trim());
		} catch (NumberFormatException e) {
			throw new NotAnEPSGString(value);
		}
	}

	public static String getEpsgString(int code) {
		return EPSG_PREFIX + code;
	}
}
