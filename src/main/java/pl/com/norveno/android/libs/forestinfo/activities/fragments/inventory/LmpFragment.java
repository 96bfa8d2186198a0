/*
 * Declares a single table listing the f_arod_lmp rows of one subarea, with seven header resources
 * paired in order with seven column names.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.RawTablesFragment;

/**
 * Inventory tab: Forest basic material (LMP) registered in the subarea, table f_arod_lmp.
 */
public class LmpFragment extends RawTablesFragment {

	@Override
	protected Table[] createTables() {
		// The query has no ORDER BY, so rows appear in whatever order SQLite returns them; the
		// column names must match f_arod_lmp as they are read from SELECT *.
		return new Table[] {
				new Table(R.string.forestinfo_inventory_lmp_title,
						new int[] { R.string.forestinfo_inventory_lmp_nr, R.string.forestinfo_inventory_lmp_typ, R.string.forestinfo_inventory_lmp_species, R.string.forestinfo_inventory_lmp_year, R.string.forestinfo_inventory_lmp_bnl, R.string.forestinfo_inventory_lmp_ibl, R.string.forestinfo_inventory_lmp_desc },
						new String[] { "lmp_nr", "lmp_type_cd", "species_cd", "year", "bnl_nr", "ibl_nr", "description" },
						"SELECT * FROM f_arod_lmp WHERE arodes_int_num=?") };
	}
}
