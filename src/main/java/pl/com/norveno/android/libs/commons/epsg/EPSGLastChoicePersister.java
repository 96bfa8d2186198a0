package pl.com.norveno.android.libs.commons.epsg;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

/**
 * Remembers the EPSG codes the user picked last, newest first, at most MAX_CODES of them; one list
 * for map layers (picked from the EPSG list file) and one for data files (picked from all
 * supported systems).
 */
public final class EPSGLastChoicePersister {

	private static final String PREFS_NAME = "pl.com.norveno.android.libs.commons.epsg";

	private static final String KEY_FOR_MAP = "lastPickedEpsgCodesForMap";

	private static final String KEY_FOR_ALL = "lastPickedEpsgCodesForAll";

	public static final int MAX_CODES = 5;

	private static final char SEPARATOR = ';';

	private EPSGLastChoicePersister() {
	}

	private static List<String> getCodes(Context context, String key) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return StringUtils.splitStringByChar(prefs.getString(key, null), SEPARATOR);
	}

	private static void addCode(Context context, String key, String code) {
		List<String> codes = getCodes(context, key);
		codes.remove(code);
		codes.add(0, code);
		while (codes.size() > MAX_CODES) {
			codes.remove(codes.size() - 1);
		}
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(key, StringUtils.mergeItemsWithChar(codes, SEPARATOR)).apply();
	}

	public static List<String> getLastPickedEPSGCodesForMap(Context context) {
		return getCodes(context, KEY_FOR_MAP);
	}

	public static List<String> getLastPickedEPSGCodesForAll(Context context) {
		return getCodes(context, KEY_FOR_ALL);
	}

	/**
	 * @return the code picked last for map layers, or null when none
	 */
	public static String getLastPickedEPSGCodeForMap(Context context) {
		List<String> codes = getCodes(context, KEY_FOR_MAP);
		return codes.isEmpty() ? null : codes.get(0);
	}

	/**
	 * @return the code picked last for data files, or null when none
	 */
	public static String getLastPickedEPSGCodeForAll(Context context) {
		List<String> codes = getCodes(context, KEY_FOR_ALL);
		return codes.isEmpty() ? null : codes.get(0);
	}

	public static void setLastPickedCodeForMap(Context context, String code) {
		addCode(context, KEY_FOR_MAP, code);
	}

	public static void setLastPickedCodeForAll(Context context, String code) {
		addCode(context, KEY_FOR_ALL, code);
	}
}
