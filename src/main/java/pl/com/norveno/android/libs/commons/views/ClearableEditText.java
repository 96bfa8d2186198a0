/*
 * Shows a clear icon as the right compound drawable only while the field is enabled and non-empty.
 * A touch that ends on the icon empties the field. updateClearIcon recomputes this;
 * createClearDrawable, text changes and setEnabled call it.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import pl.com.norveno.android.libs.commons.R;

/**
 * Text field with a clear icon at its right edge while it holds text and is enabled; a tap on the
 * icon empties the field.
 */
public class ClearableEditText extends EditText {

	private Drawable mX;

	public ClearableEditText(Context context) {
		super(context);
		createClearDrawable();
	}

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		createClearDrawable();
	}

	public ClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createClearDrawable();
	}

	private void createClearDrawable() {
		mX = getResources().getDrawable(R.drawable.ic_clear);
		mX.setAlpha(getResources().getInteger(R.integer.default_icon_opacity));
		int size = (int) getResources().getDimension(R.dimen.button_size_drop_down);
		// setCompoundDrawables uses these bounds as they are given. They also give the icon's hit
		// width in onTouchEvent.
		mX.setBounds(0, 0, size, size);
		updateClearIcon();
	}

	private void updateClearIcon() {
		boolean visible = isEnabled() && getText().length() > 0;
		setCompoundDrawables(null, null, visible ? mX : null, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Index 2 is the right drawable. A touch within the icon's width left of the right padding
		// belongs to the icon. Down and move events there are consumed too, and only the up event
		// clears the text.
		if (getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getPaddingRight() - mX.getBounds().width()) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				setText("");
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Called from the superclass constructor too, before the icon exists.
		if (mX != null) {
			updateClearIcon();
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (mX != null) {
			updateClearIcon();
		}
	}
}
