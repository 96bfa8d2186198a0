package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The common name of the auto-complete field with a clear icon; the forest information screens'
 * field does the work.
 */
public class ClearableInstantAutoComplete extends pl.com.norveno.android.libs.forestinfo.views.ClearableInstantAutoComplete {

	public ClearableInstantAutoComplete(Context context) {
		super(context);
	}

	public ClearableInstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClearableInstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
