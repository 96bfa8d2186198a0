/*
 * Adapts a list of ActionItem objects to rows of the platform select_dialog_item layout. Each row
 * is a text label with an optional left compound icon. The adapter keeps its own list in
 * actionItems and overrides getItem and getCount to read it, so the ArrayAdapter's internal
 * storage is not used for rows. When a placeholder string resource is given and the list is empty,
 * getCount reports one row and getView returns a spinner with that text instead of an item row.
 * updateActionItems swaps the list and triggers a redraw.
 */
package pl.com.norveno.android.libs.commons.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActionItemAdapter extends ArrayAdapter<ActionItem> {

	private final Resources resources;

	private final LayoutInflater layoutInflater;
	
	private static final float COMPOUND_DRAWABLE_PADDING_DIP = 6.0f;
	
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	
	/**
	 * Icon edge in pixels, or null to use each drawable's intrinsic size.
	 */
	private final Integer drawableDimension;

	/**
	 * Placeholder string resource shown beside a spinner while the list is empty; null disables
	 * the placeholder row.
	 */
	private final Integer emptyListRes;

	public ActionItemAdapter(Context context, List<ActionItem> actionItems, Integer compoundDrawableDimensionResource, Integer emptyListResPlaceholder) {
		// No list is handed to the base class; rows come from actionItems through the overridden
		// getItem and getCount.
		super(context, android.R.layout.select_dialog_item, android.R.id.text1);
		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.actionItems = actionItems;		
		resources = context.getResources();
		if (compoundDrawableDimensionResource == null) {
			drawableDimension = null;
		}
		else {
			// getDimension returns pixels as a float, truncated here to an int.
			drawableDimension = (int) resources.getDimension(compoundDrawableDimensionResource);
		}
		this.emptyListRes = emptyListResPlaceholder;
	}
	
	@Override
	public ActionItem getItem(int position) {
		return actionItems.get(position);
	}

	@Override
	public int getCount() {
		// Reports one row for the placeholder: with emptyListRes set and no items this returns 1,
		// otherwise the item count, so an empty list with no placeholder shows nothing.
		return emptyListRes != null && actionItems.size() == 0 ? 1 : actionItems.size();
	}
	
	public void updateActionItems(List<ActionItem> actionItems) {
		this.actionItems = actionItems;
		if (emptyListRes != null && actionItems.size() == 0) {
			super.clear();
		}
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View elemView = null;
		if (emptyListRes != null && actionItems.size() == 0) {
			elemView = prepareLoadingElement();
		}
		else {
			ViewHolder holder;
			// Views without a ViewHolder tag, such as the placeholder layout from
			// prepareLoadingElement, are not reused, and a fresh row is inflated instead.
			if (convertView == null || convertView.getTag() == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(android.R.layout.select_dialog_item, parent, false);
				holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ActionItem actionItem = getItem(position);
			if (actionItem.imageDrawable != null) {
				if (drawableDimension != null) {
					// setCompoundDrawables draws with the drawable's current bounds, so they are
					// forced to a square of drawableDimension first.
					actionItem.imageDrawable.setBounds(0, 0, drawableDimension, drawableDimension);
					holder.textView.setCompoundDrawables(actionItem.imageDrawable, null, null, null);
				} 
				else {
					holder.textView.setCompoundDrawablesWithIntrinsicBounds(actionItem.imageDrawable, null, null, null);
				}
			} 
			else if (actionItem.imageResource != -1) {
				// Reached when no Drawable is set and imageResource is not -1, the value that
				// marks no image.
				if (drawableDimension != null) {
					Drawable drawable = resources.getDrawable(actionItem.imageResource);
					drawable.setBounds(0, 0, drawableDimension, drawableDimension);
					holder.textView.setCompoundDrawables(drawable, null, null, null);
				} 
				else {
					holder.textView.setCompoundDrawablesWithIntrinsicBounds(actionItem.imageResource, 0, 0, 0);
				}
			}
			else {
				// Clears icons that a recycled row may still carry from another item.
				holder.textView.setCompoundDrawables(null, null, null, null);
			}
			// A title resource takes precedence over titleString.
			if (actionItem.titleResource == null) {
				holder.textView.setText(actionItem.titleString);
			}
			else {
				holder.textView.setText(actionItem.titleResource);
			}
			// Converts 6 dp to pixels, rounding to nearest: at density 2.0, 6 * 2.0 + 0.5 = 12.5,
			// truncated to 12 px.
			int dimenInPixels = (int) (COMPOUND_DRAWABLE_PADDING_DIP * resources.getDisplayMetrics().density + 0.5f);
			holder.textView.setCompoundDrawablePadding(dimenInPixels);
			elemView = convertView;
		}
		
		return elemView;
	}	
	
	/**
	 * Builds a centred horizontal row with an indeterminate spinner followed by the emptyListRes
	 * text; it is created fresh on every call and carries no tag.
	 */
	private View prepareLoadingElement() {
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setGravity(Gravity.CENTER);
		layout.setLayoutParams(layoutParams);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		ProgressBar pb = new ProgressBar(getContext());
		pb.setIndeterminate(true);
		layout.addView(pb);
		TextView tv = new TextView(getContext());
		tv.setText(emptyListRes);
		layout.addView(tv);
		return layout;
	}
	
	static class ViewHolder {
		public TextView textView;
	}

}
