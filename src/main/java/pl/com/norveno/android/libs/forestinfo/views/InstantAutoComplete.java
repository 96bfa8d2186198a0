package pl.com.norveno.android.libs.forestinfo.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The forest information screens' name for the common auto-complete field that shows all its
 * choices at once.
 */
public class InstantAutoComplete extends pl.com.norveno.android.libs.commons.views.InstantAutoComplete {

	public InstantAutoComplete(Context context) {
		super(context);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
