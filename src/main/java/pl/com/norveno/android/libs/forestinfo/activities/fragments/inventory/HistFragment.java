/*
 * Declares two tables for the history tab: the measures carried out, ordered by plan year, and the
 * wood quantity per species recorded for the subarea.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.RawTablesFragment;

/**
 * Inventory tab: History of the subarea: the measures carried out and the wood they gave.
 */
public class HistFragment extends RawTablesFragment {

	@Override
	protected Table[] createTables() {
		// The first query matches object_ref, not arodes_int_num, and keeps only rows with
		// measure_done_fl='T'. The second sums begin_qty of the c_wood_pos rows over all stock
		// entries of the subarea in c_wood_head. It groups by species and rounds to two places:
		// 1.234 and 2.5 for one species give 3.73. The aliases species_cd and quant are the names
		// the column array reads.
		return new Table[] {
				new Table(R.string.forestinfo_inventory_hist_activity_title,
						new int[] { R.string.forestinfo_inventory_hist_activity_year, R.string.forestinfo_inventory_hist_activity_measure, R.string.forestinfo_inventory_hist_activity_area, R.string.forestinfo_inventory_hist_activity_area_odn },
						new String[] { "plan_year", "measure_cd", "measure_area", "area_odn" },
						"SELECT * FROM f_object_measures WHERE object_ref=? AND measure_done_fl='T' ORDER BY plan_year"),
				new Table(R.string.forestinfo_inventory_hist_product_title,
						new int[] { R.string.forestinfo_inventory_hist_product_species, R.string.forestinfo_inventory_hist_product_quant },
						new String[] { "species_cd", "quant" },
						"SELECT c_wood_pos.species_cd AS species_cd, ROUND(SUM(c_wood_pos.begin_qty), 2) AS quant FROM c_wood_head JOIN c_wood_pos ON c_wood_pos.stock_nr=c_wood_head.stock_nr WHERE c_wood_head.arodes_int_num=? GROUP BY c_wood_pos.species_cd") };
	}
}
