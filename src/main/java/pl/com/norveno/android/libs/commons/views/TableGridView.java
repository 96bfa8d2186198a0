package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The common name of the table list; the forest information screens' TableGridView does the work
 * (its TableGridAdapter, TableGridColumn and OnMoreClickListener are reached through this name).
 */
public class TableGridView extends pl.com.norveno.android.libs.forestinfo.views.TableGridView {

	public TableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
