/*
 * Declares a single table listing the phenomena rows of f_arod_phenomena for one subarea.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.RawTablesFragment;

/**
 * Inventory tab: Phenomena (zjawiska) noted in the subarea, table f_arod_phenomena.
 */
public class PhenomenaFragment extends RawTablesFragment {

	@Override
	protected Table[] createTables() {
		// Columns are read by name from SELECT *, so the seven names must exist in
		// f_arod_phenomena and stay in the order of the seven header resources before them.
		return new Table[] {
				new Table(R.string.forestinfo_inventory_phenomena_title,
						new int[] { R.string.forestinfo_inventory_phenomena_nr, R.string.forestinfo_inventory_phenomena_phenomena, R.string.forestinfo_inventory_phenomena_species, R.string.forestinfo_inventory_phenomena_area, R.string.forestinfo_inventory_phenomena_location, R.string.forestinfo_inventory_phenomena_num, R.string.forestinfo_inventory_phenomena_nature_mon },
						new String[] { "phenomena_nr", "phenomena_cd", "species_cd", "phenomena_area", "location", "num", "nature_mon_nr" },
						"SELECT * FROM f_arod_phenomena WHERE arodes_int_num=?") };
	}
}
