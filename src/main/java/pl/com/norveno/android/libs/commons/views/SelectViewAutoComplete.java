package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

/**
 * Picker of a colour gradient from a GradientArrayAdapter: a tap opens the list of gradients and
 * the chosen one becomes the view's background. It holds no text.
 */
public class SelectViewAutoComplete extends AutoCompleteTextView {

	private int selectedPosition = 0;

	public SelectViewAutoComplete(Context context) {
		super(context);
		init();
	}

	public SelectViewAutoComplete(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SelectViewAutoComplete(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setFocusable(false);
		setCursorVisible(false);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setSelectedPosition(position);
				if (getAdapter() instanceof GradientArrayAdapter) {
					setBackground(((GradientArrayAdapter) getAdapter()).getItem(position));
				}
			}
		});
	}

	@Override
	public boolean enoughToFilter() {
		// The gradients are never filtered by text.
		return false;
	}

	@Override
	protected void replaceText(CharSequence text) {
		// A gradient has no text to put into the field.
	}

	@Override
	public boolean performClick() {
		if (getAdapter() != null && isEnabled() && getWindowToken() != null) {
			showDropDown();
		}
		return super.performClick();
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	public void closePopup() {
		dismissDropDown();
	}

	/**
	 * @param count number of colours wanted
	 * @return count colours spread evenly along the selected gradient, from its first colour to
	 *         its last, or null when no gradient list is set
	 */
	public int[] getMoreColors(int count) {
		if (!(getAdapter() instanceof GradientArrayAdapter)) {
			return null;
		}
		int[] stops = ((GradientArrayAdapter) getAdapter()).getColorAtPosition(selectedPosition);
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			// Position of colour i on the gradient, 0..(stops.length - 1).
			float pos = count == 1 ? 0 : (float) i * (stops.length - 1) / (count - 1);
			int s = Math.min((int) pos, stops.length - 2);
			float f = pos - s;
			int a = stops[s];
			int b = stops[s + 1];
			result[i] = Color.argb(
					Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * f),
					Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * f),
					Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * f),
					Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f));
		}
		return result;
	}
}
