/*
 * Shows a view's content description as a short toast just below the view when it is long-pressed.
 * It keeps no per-view state, so one shared instance serves every view it is set on.
 */
package pl.com.norveno.android.libs.commons.views;

import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Long-click listener for icon buttons: shows the button's content description as a short hint
 * next to the button.
 */
public class ShowContentDescriptoinOnLongClick implements View.OnLongClickListener {

	private static final ShowContentDescriptoinOnLongClick INSTANCE = new ShowContentDescriptoinOnLongClick();

	private ShowContentDescriptoinOnLongClick() {
	}

	public static ShowContentDescriptoinOnLongClick getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean onLongClick(View v) {
		CharSequence description = v.getContentDescription();
		// Returning false leaves the long press unconsumed, so the view's own long-press handling
		// can still run.
		if (description == null || description.length() == 0) {
			return false;
		}
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		Toast toast = Toast.makeText(v.getContext(), description, Toast.LENGTH_SHORT);
		// Screen offsets from the top-left: a view at (40, 200) with height 48 puts the toast at
		// (40, 248).
		toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0], location[1] + v.getHeight());
		toast.show();
		return true;
	}
}
