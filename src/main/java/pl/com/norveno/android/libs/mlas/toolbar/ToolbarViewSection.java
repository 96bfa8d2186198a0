/*
 * Names the two toolbar sections; valueOfOrNull turns null or empty stored text into null, meaning
 * closed.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public enum ToolbarViewSection {
	MAP_TOOLS, FOREST_TOOLS;

	public static ToolbarViewSection valueOfOrNull(String val) {
		return StringUtils.isNullOrEmpty(val) ? null : valueOf(val);
	}
}
