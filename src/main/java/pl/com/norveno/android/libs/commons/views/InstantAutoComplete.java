package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;

/**
 * Auto-complete field that lists all its choices at once: when it gains focus or is clicked, the
 * whole list is shown, not only the entries that match the text already in the field.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

	public InstantAutoComplete(Context context) {
		super(context);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InstantAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			showAllValues();
		}
	}

	@Override
	public boolean performClick() {
		// A field that is not focusable never gains focus, so the list opens on the click.
		showAllValues();
		return super.performClick();
	}

	/**
	 * Drops the filter of the typed text and opens the list with every value of the adapter.
	 */
	protected void showAllValues() {
		ListAdapter adapter = getAdapter();
		if (adapter == null || !isEnabled() || getWindowToken() == null) {
			return;
		}
		if (adapter instanceof Filterable) {
			((Filterable) adapter).getFilter().filter(null);
		}
		showDropDown();
	}
}
