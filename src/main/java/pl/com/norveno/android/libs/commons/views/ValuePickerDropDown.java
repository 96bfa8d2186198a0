package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Drop-down of predefined values that may also take a typed value (when made focusable in touch
 * mode). The typed text never narrows the list: every predefined value stays on offer.
 */
public class ValuePickerDropDown extends DropDownInstantAutoComplete {

	public ValuePickerDropDown(Context context) {
		super(context);
	}

	public ValuePickerDropDown(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ValuePickerDropDown(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		super.performFiltering("", keyCode);
	}
}
