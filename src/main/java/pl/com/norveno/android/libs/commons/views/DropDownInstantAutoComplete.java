package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import pl.com.norveno.android.libs.commons.R;

/**
 * Drop-down field: it shows an expand arrow at its right edge and opens the whole list on a tap.
 * It takes no typed input unless the caller makes it focusable in touch mode.
 */
public class DropDownInstantAutoComplete extends InstantAutoComplete {

	public DropDownInstantAutoComplete(Context context) {
		super(context);
		init();
	}

	public DropDownInstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DropDownInstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Not focusable in touch mode, so the first tap is a click that opens the list (and reaches
		// the caller's click listener).
		setFocusableInTouchMode(false);
		Drawable expand = getResources().getDrawable(R.drawable.ic_action_expand);
		int size = (int) getResources().getDimension(R.dimen.button_size_drop_down);
		expand.setBounds(0, 0, size, size);
		setCompoundDrawables(null, null, expand, null);
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// Text the user cannot type (the chosen value shown) does not narrow the list, so list
		// positions stay those of the adapter's values.
		super.performFiltering(isFocusableInTouchMode() ? text : "", keyCode);
	}
}
