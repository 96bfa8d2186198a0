/*
 * Declares a single table listing the f_arod_set rows of one subarea.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.RawTablesFragment;

/**
 * Inventory tab: The sets (zespoly) the subarea belongs to, table f_arod_set.
 */
public class SetFragment extends RawTablesFragment {

	@Override
	protected Table[] createTables() {
		// The three names pair in order with the three headers and must be spelled as in the
		// table, adress_forest included.
		return new Table[] {
				new Table(R.string.forestinfo_inventory_set_title,
						new int[] { R.string.forestinfo_inventory_set_type, R.string.forestinfo_inventory_set_name, R.string.forestinfo_inventory_set_address },
						new String[] { "set_type_cd", "set_name", "adress_forest" },
						"SELECT * FROM f_arod_set WHERE arodes_int_num=?") };
	}
}
