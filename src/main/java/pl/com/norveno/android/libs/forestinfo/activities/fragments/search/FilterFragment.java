package pl.com.norveno.android.libs.forestinfo.activities.fragments.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import pl.com.norveno.android.libs.forestinfo.R;

/**
 * The list of ready-made filters (raw SQL resources) of a search form; the picked position goes
 * back to the form through filterPicked.
 */
public class FilterFragment {

	/**
	 * A search form that offers ready-made filters.
	 */
	public interface DefaultFilters {
		boolean filtersAvailable();

		void showFilters();

		/**
		 * @param filterPosition position of the picked filter in the form's filter arrays
		 */
		void filterPicked(Integer filterPosition);
	}

	private DefaultFilters mFeedback;

	public void setFeedback(DefaultFilters feedback) {
		mFeedback = feedback;
	}

	/**
	 * Shows the filter names; filterResources and filterNameResources have the same order.
	 */
	public AlertDialog buildFiltersList(Context context, Integer[] filterResources, Integer[] filterNameResources) {
		CharSequence[] names = new CharSequence[filterNameResources.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = context.getText(filterNameResources[i]);
		}
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.subarea_filter_pick_title)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mFeedback != null)
							mFeedback.filterPicked(which);
					}
				}).setNegativeButton(R.string.cancel, null).create();
		dialog.show();
		return dialog;
	}
}
