package pl.com.norveno.android.view;

import android.content.Context;
import android.util.TypedValue;

public class ActionBarHelper {

	private ActionBarHelper() {
	}

	/**
	 * @return the action bar height of the context's theme in pixels, or 0 when the theme sets none
	 */
	public static int getActionBarHeight(Context context) {
		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		}
		return 0;
	}
}
