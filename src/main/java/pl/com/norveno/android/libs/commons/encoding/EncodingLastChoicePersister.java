package pl.com.norveno.android.libs.commons.encoding;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Remembers the encodings the user picked last, newest first, at most MAX_CODES of them.
 */
public final class EncodingLastChoicePersister {

	private static final String PREFS_NAME = "pl.com.norveno.android.libs.commons.encoding";

	private static final String KEY_LAST_CODES = "lastPickedEncodingCodes";

	public static final int MAX_CODES = 5;

	private static final char SEPARATOR = ';';

	private EncodingLastChoicePersister() {
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return the codes picked last, newest first; empty when none
	 */
	public static List<String> getLastPickedEncodingCodes(Context context) {
		return StringUtils.splitStringByChar(getPrefs(context).getString(KEY_LAST_CODES, null), SEPARATOR);
	}

	/**
	 * @return the code picked last, or null when none
	 */
	public static String getLastPickedEncodingCode(Context context) {
		List<String> codes = getLastPickedEncodingCodes(context);
		return codes.isEmpty() ? null : codes.get(0);
	}

	public static void setLastPickedCode(Context context, String code) {
		List<String> codes = getLastPickedEncodingCodes(context);
		codes.remove(code);
		codes.add(0, code);
		while (codes.size() > MAX_CODES) {
			codes.remove(codes.size() - 1);
		}
		getPrefs(context).edit().putString(KEY_LAST_CODES, StringUtils.mergeItemsWithChar(codes, SEPARATOR)).apply();
	}
}
