/*
 * Formats byte counts with one decimal place in the default locale, scaling by powers of 1024 or
 * 1000.
 */
package pl.com.norveno.android.libs.commons.util;

import java.util.Locale;

/**
 * Byte counts for people: 1536 gives "1.5 KiB" (binary) or "1.5 kB" (SI, with si true).
 */
public final class SizePresenter {

	private SizePresenter() {
	}

	public static String humanReadableByteCount(Long bytes) {
		return humanReadableByteCount(bytes == null ? 0L : bytes.longValue(), false);
	}

	public static String humanReadableByteCount(long bytes) {
		return humanReadableByteCount(bytes, false);
	}

	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		// The power of the unit below the value: log 1536 / log 1024 is about 1.06, so exp is 1
		// and the prefix is K.
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}
}
