/*
 * Holds the running map tool's buttons and notifies one optional listener after each item that is
 * actually added or removed, passing the toolbar itself so the listener can check isEmpty.
 */
package pl.com.norveno.android.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of buttons that an executing map tool puts on the map. Listeners hear of every item added
 * or removed.
 */
public class CustomMapToolbar extends LinearLayout {

	public interface OnItemCollectionChangeListener {
		void onCollectionChange(CustomMapToolbar mapToolbarLayout);
	}

	private OnItemCollectionChangeListener onItemCollectionChangeListener;

	public CustomMapToolbar(Context context) {
		super(context);
	}

	public CustomMapToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only one listener is kept: a new call replaces it, and null stops the notices.
	 */
	public void setOnItemCollectionChangeListener(OnItemCollectionChangeListener listener) {
		this.onItemCollectionChangeListener = listener;
	}

	public void addItem(View item) {
		// A view that already has a parent, whether this toolbar or another, is ignored and no
		// notice is sent.
		if (item.getParent() == null) {
			addView(item);
			raiseCollectionChange();
		}
	}

	public void removeItem(View item) {
		// Only this toolbar's own children are removed; any other view is a no-op with no notice.
		if (item.getParent() == this) {
			removeView(item);
			raiseCollectionChange();
		}
	}

	public boolean isEmpty() {
		// Counts every child view, including any added with addView directly rather than through
		// addItem.
		return getChildCount() == 0;
	}

	private void raiseCollectionChange() {
		if (onItemCollectionChangeListener != null) {
			onItemCollectionChangeListener.onCollectionChange(this);
		}
	}
}
