/*
 * Configures the WoodStockGroupFragment base to group c_wood_pos positions by assort_cd, with its
 * own layout, four titles and three total views.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock;

import pl.com.norveno.android.libs.forestinfo.R;

/**
 * Wood stock tab: the positions of the selected stocks summed by assortment.
 */
public class AssortFragment extends WoodStockGroupFragment {

	@Override
	protected int getLayout() {
		// The layout must contain the grid and header ids that the base looks up, as well as the
		// summary ids below.
		return R.layout.forestinfo_woodstock_assort;
	}

	@Override
	protected String getGroupColumn() {
		// The base puts this name unquoted into its SELECT, GROUP BY and ORDER BY, so it must be
		// an existing c_wood_pos column.
		return "assort_cd";
	}

	@Override
	protected int[] getHeaders() {
		return new int[] { R.string.forestinfo_woodstock_assort_sort, R.string.forestinfo_woodstock_assort_count,
				R.string.forestinfo_woodstock_assort_begin_qty, R.string.forestinfo_woodstock_assort_stock_qty };
	}

	@Override
	protected int[] getSummaryIds() {
		// Order matters: the count first, then the start quantity, then the current quantity.
		return new int[] { R.id.forestinfo_woodstock_assort_count_summary, R.id.forestinfo_woodstock_assort_begin_qty_summary,
				R.id.forestinfo_woodstock_assort_stock_qty_summary };
	}
}
