/*
 * Configures the WoodStockGroupFragment base to group c_wood_pos positions by art_nr, and gives it
 * its own layout, four column titles and three total views.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.woodstock;

import pl.com.norveno.android.libs.forestinfo.R;

/**
 * Wood stock tab: the positions of the selected stocks summed by article (sortyment number).
 */
public class ArticleFragment extends WoodStockGroupFragment {

	@Override
	protected int getLayout() {
		// The layout must contain the grid and header ids that the base looks up, as well as the
		// summary ids below.
		return R.layout.forestinfo_woodstock_article;
	}

	@Override
	protected String getGroupColumn() {
		// The base puts this name unquoted into its SELECT, GROUP BY and ORDER BY, so it must be
		// an existing c_wood_pos column.
		return "art_nr";
	}

	@Override
	protected int[] getHeaders() {
		return new int[] { R.string.forestinfo_woodstock_article_art_nr, R.string.forestinfo_woodstock_article_count,
				R.string.forestinfo_woodstock_article_begin_qty, R.string.forestinfo_woodstock_article_stock_qty };
	}

	@Override
	protected int[] getSummaryIds() {
		// The base reads these by position: index 0 is the count, 1 the start quantity and 2 the
		// current quantity.
		return new int[] { R.id.forestinfo_woodstock_article_count_summary, R.id.forestinfo_woodstock_article_begin_qty_summary,
				R.id.forestinfo_woodstock_article_stock_qty_summary };
	}
}
