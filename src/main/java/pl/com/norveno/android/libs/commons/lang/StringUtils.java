package pl.com.norveno.android.libs.commons.lang;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

	public static final String EMPTY = "";

	public static final String NEW_LINE = "\n";

	private StringUtils() {
	}

	public static boolean isNullOrEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Two nulls are equal; a null and a string are not.
	 */
	public static boolean equals(String a, String b) {
		if (a == null) {
			return b == null;
		}
		return a.equals(b);
	}

	/**
	 * Splits at every separator. Empty items are kept, except that a null or empty string gives an
	 * empty list: "a;;b" gives [a, , b], "a;" gives [a, ].
	 */
	public static ArrayList<String> splitStringByChar(String s, char separator) {
		ArrayList<String> result = new ArrayList<String>();
		if (isNullOrEmpty(s)) {
			return result;
		}
		int start = 0;
		int idx;
		while ((idx = s.indexOf(separator, start)) >= 0) {
			result.add(s.substring(start, idx));
			start = idx + 1;
		}
		result.add(s.substring(start));
		return result;
	}

	/**
	 * The reverse of splitStringByChar: items joined with the separator. Null items are written
	 * as empty strings, a null list gives an empty string.
	 */
	public static String mergeItemsWithChar(List<String> items, char separator) {
		StringBuilder sb = new StringBuilder();
		if (items == null) {
			return sb.toString();
		}
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			if (items.get(i) != null) {
				sb.append(items.get(i));
			}
		}
		return sb.toString();
	}

	public static int countOccurrences(String s, char c) {
		if (s == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts non-overlapping occurrences of sub.
	 */
	public static int countOccurrences(String s, String sub) {
		if (s == null || isNullOrEmpty(sub)) {
			return 0;
		}
		int count = 0;
		int idx = 0;
		while ((idx = s.indexOf(sub, idx)) >= 0) {
			count++;
			idx += sub.length();
		}
		return count;
	}

	/**
	 * "Zażółć gęślą jaźń" gives "Zazolc gesla jazn". The letters ł and Ł have no decomposition, so
	 * they are mapped by hand.
	 */
	public static String removeDiacriticalMarks(String s) {
		if (s == null) {
			return null;
		}
		String decomposed = Normalizer.normalize(s, Normalizer.Form.NFD);
		return decomposed.replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
				.replace('\u0142', 'l').replace('\u0141', 'L');
	}

	public static String trimIfNotNull(String s) {
		return s == null ? null : s.trim();
	}

	public static boolean endsWith(String s, String suffix, boolean ignoreCase) {
		if (s == null || suffix == null) {
			return false;
		}
		if (suffix.length() > s.length()) {
			return false;
		}
		return s.regionMatches(ignoreCase, s.length() - suffix.length(), suffix, 0, suffix.length());
	}

	/**
	 * Gives a name usable as a table or column name: trimmed, lower case, every run of whitespace
	 * replaced by one underscore. "Moja  Warstwa 2" gives "moja_warstwa_2". Applying it twice
	 * gives the same result.
	 */
	public static String normalizeWhitespaceAndCapitalization(String s) {
		if (s == null) {
			return null;
		}
		return s.trim().replaceAll("\\s+", "_").toLowerCase(Locale.ENGLISH);
	}
}
