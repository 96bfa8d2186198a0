package pl.com.norveno.android.libs.forestinfo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the text columns of raw query results into values. Null, empty or unparsable text gives
 * null.
 */
public class ParseHelper {

	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd", "dd.MM.yyyy" };

	public static Integer parseInt(String s) {
		Double d = parseNumber(s);
		return d == null ? null : Integer.valueOf(d.intValue());
	}

	public static Long parseLong(String s) {
		if (s == null || s.trim().length() == 0)
			return null;
		try {
			return Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			Double d = parseNumber(s);
			return d == null ? null : Long.valueOf(d.longValue());
		}
	}

	public static Float parseFloat(String s) {
		Double d = parseNumber(s);
		return d == null ? null : Float.valueOf(d.floatValue());
	}

	/**
	 * Dates as SQLite keeps them: text in one of DATE_FORMATS, or a number of milliseconds.
	 */
	public static Date parseDate(String s) {
		if (s == null || s.trim().length() == 0)
			return null;
		String t = s.trim();
		for (String f : DATE_FORMATS) {
			SimpleDateFormat sdf = new SimpleDateFormat(f, Locale.US);
			sdf.setLenient(false);
			try {
				if (t.length() == sdf.toPattern().replace("'", "").length())
					return sdf.parse(t);
			} catch (ParseException e) {
				// next format
			}
		}
		Long ms = parseLong(t);
		return ms == null ? null : new Date(ms);
	}

	private static Double parseNumber(String s) {
		if (s == null || s.trim().length() == 0)
			return null;
		try {
			return Double.valueOf(s.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
