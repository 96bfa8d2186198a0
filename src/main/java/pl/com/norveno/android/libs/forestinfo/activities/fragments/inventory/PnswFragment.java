/*
 * Declares a single table listing the special-area rows of f_arod_spec_area for one subarea.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.RawTablesFragment;

/**
 * Inventory tab: Special areas of the subarea, table f_arod_spec_area.
 */
public class PnswFragment extends RawTablesFragment {

	@Override
	protected Table[] createTables() {
		// The six column names pair in order with the six headers; order_key and year are read as
		// stored, with no ORDER BY, so rows keep the order SQLite returns.
		return new Table[] {
				new Table(R.string.forestinfo_inventory_arod_spec_area_title,
						new int[] { R.string.forestinfo_inventory_arod_spec_area_num, R.string.forestinfo_inventory_arod_spec_area_area_cd, R.string.forestinfo_inventory_arod_spec_area_area, R.string.forestinfo_inventory_arod_spec_area_location, R.string.forestinfo_inventory_arod_spec_area_order, R.string.forestinfo_inventory_arod_spec_area_year },
						new String[] { "spec_area_num", "spec_area_cd", "spec_area", "location", "order_key", "year" },
						"SELECT * FROM f_arod_spec_area WHERE arodes_int_num=?") };
	}
}
