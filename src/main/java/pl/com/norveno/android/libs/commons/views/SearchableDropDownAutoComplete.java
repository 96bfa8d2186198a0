package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Filterable;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.R;

/**
 * Drop-down whose list narrows to the entries matching the typed text. With fromListOnly (the
 * attribute or setFromListOnly) only an empty text or one of the list's entries is a valid value.
 */
public class SearchableDropDownAutoComplete extends DropDownInstantAutoComplete {

	private boolean fromListOnly = false;
	/** The entries of the adapter as set, before any filtering narrows it. */
	private final List<String> values = new ArrayList<String>();

	public SearchableDropDownAutoComplete(Context context) {
		super(context);
	}

	public SearchableDropDownAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public SearchableDropDownAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchableDropDownAutoComplete);
		try {
			fromListOnly = a.getBoolean(R.styleable.SearchableDropDownAutoComplete_fromListOnly, false);
		} finally {
			a.recycle();
		}
	}

	public void setFromListOnly(boolean fromListOnly) {
		this.fromListOnly = fromListOnly;
	}

	public boolean isFromListOnly() {
		return fromListOnly;
	}

	@Override
	public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
		values.clear();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				values.add(String.valueOf(adapter.getItem(i)));
			}
		}
		super.setAdapter(adapter);
	}

	/**
	 * @return true when any text is allowed, the field is empty, or its trimmed text is one of the
	 *         list's entries
	 */
	public boolean isValueValid() {
		String text = getText().toString().trim();
		return !fromListOnly || text.isEmpty() || values.contains(text);
	}

	@Override
	protected void showAllValues() {
		// Only the entries that match the typed text are offered; an empty field offers all.
		if (getAdapter() == null || !isEnabled() || getWindowToken() == null) {
			return;
		}
		performFiltering(getText(), 0);
		showDropDown();
	}
}
