/*
 * Declares the single table of the cutting-cue tab: six header resources matched in order to six
 * columns of the f_arod_cue rows of one subarea.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.RawTablesFragment;

/**
 * Inventory tab: Cutting cues (wskazania gospodarcze) of the subarea.
 */
public class CueFragment extends RawTablesFragment {

	@Override
	protected Table[] createTables() {
		// cue_nr is not a stored column but the SQLite rowid aliased in front of *, so the number
		// shown is the row's id across the whole f_arod_cue table, not a count within the subarea.
		return new Table[] {
				new Table(R.string.forestinfo_inventory_cue_title,
						new int[] { R.string.forestinfo_inventory_cue_nr, R.string.forestinfo_inventory_cue_group, R.string.forestinfo_inventory_cue_cutting_nr, R.string.forestinfo_inventory_cue_cutting_area, R.string.forestinfo_inventory_cue_large_timber_perc, R.string.forestinfo_inventory_cue_urgency },
						new String[] { "cue_nr", "measure_cd", "cutting_nr", "cutting_area", "large_timber_perc", "urgency" },
						"SELECT rowid AS cue_nr, * FROM f_arod_cue WHERE arodes_int_num=?") };
	}
}
