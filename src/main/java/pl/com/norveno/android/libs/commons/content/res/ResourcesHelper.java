package pl.com.norveno.android.libs.commons.content.res;

import android.content.Context;

import java.util.Locale;

/**
 * Finds display texts for enum constants by resource name. The string resource of a constant is
 * named after the enum's class name (outer classes joined by '_') and the constant, all in lower
 * case: ForestInfoSearchActivity.SearchType.SEARCH_SUBAREA uses
 * "forestinfosearchactivity_searchtype_search_subarea".
 */
public final class ResourcesHelper {

	private ResourcesHelper() {
	}

	public static String getResourceNameForEnum(Enum<?> value) {
		String className = value.getDeclaringClass().getName();
		className = className.substring(className.lastIndexOf('.') + 1).replace('$', '_');
		return (className + "_" + value.name()).toLowerCase(Locale.ENGLISH);
	}

	/**
	 * @return the text, or null when the application has no such string resource
	 */
	public static String getStringForEnum(Context context, Enum<?> value) {
		if (value == null) {
			return null;
		}
		int resId = context.getResources().getIdentifier(getResourceNameForEnum(value), "string", context.getPackageName());
		if (resId == 0) {
			return null;
		}
		return context.getString(resId);
	}
}
