package pl.com.norveno.android.libs.commons.lang;

/**
 * Null-safe number comparisons.
 */
public final class NumberUtils {

	private NumberUtils() {
	}

	/**
	 * Two nulls are equal; a null and a value are not.
	 */
	public static boolean equals(Integer a, Integer b) {
		if (a == null) {
			return b == null;
		}
		return a.equals(b);
	}

	/**
	 * A null never equals a plain int.
	 */
	public static boolean equals(Integer a, int b) {
		return a != null && a.intValue() == b;
	}

	public static boolean equals(float a, float b) {
		return Float.compare(a, b) == 0;
	}
}
