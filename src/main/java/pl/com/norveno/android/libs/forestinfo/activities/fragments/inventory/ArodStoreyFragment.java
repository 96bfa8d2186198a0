/*
 * Declares the two tables of the storey tab for RawTablesFragment: the storeys of one subarea,
 * then the species in those storeys. Each Table pairs a title, header string resources and the
 * column names read from the query's rows, position by position. The query has one ? for the
 * subarea's arodes_int_num.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.RawTablesFragment;

/**
 * Inventory tab: Storeys of the subarea and the species of each storey.
 */
public class ArodStoreyFragment extends RawTablesFragment {

	@Override
	protected Table[] createTables() {
		// Headers and column names must keep the same length and order: five and five for the
		// storeys, eight and eight for the species. The species query sorts by the joined storey's
		// storey_rank_order and then by species_rank_order. This groups species by storey, in the
		// storey order of the first table. Because of the LEFT JOIN, a species whose storey row is
		// missing is still listed, with a null storey rank.
		return new Table[] {
				new Table(R.string.forestinfo_inventory_arodstorey_storeys_title,
						new int[] { R.string.forestinfo_inventory_arodstorey_storeys_storey, R.string.forestinfo_inventory_arodstorey_storeys_mixture, R.string.forestinfo_inventory_arodstorey_storeys_density, R.string.forestinfo_inventory_arodstorey_storeys_silv_quality, R.string.forestinfo_inventory_arodstorey_storeys_standdensity },
						new String[] { "storey_cd", "mixture_cd", "density_cd", "silv_quality_cd", "standdensity_index" },
						"SELECT * FROM f_arod_storey WHERE arodes_int_num=? ORDER BY storey_rank_order"),
				new Table(R.string.forestinfo_inventory_arodstorey_species_title,
						new int[] { R.string.forestinfo_inventory_arodstorey_species_species, R.string.forestinfo_inventory_arodstorey_species_part, R.string.forestinfo_inventory_arodstorey_species_age, R.string.forestinfo_inventory_arodstorey_species_class, R.string.forestinfo_inventory_arodstorey_species_bhd, R.string.forestinfo_inventory_arodstorey_species_height, R.string.forestinfo_inventory_arodstorey_species_volume, R.string.forestinfo_inventory_arodstorey_species_techn_quality },
						new String[] { "species_cd", "part_cd", "species_age", "site_class_cd", "bhd", "height", "volume", "techn_quality_cd" },
						"SELECT f_storey_species.* FROM f_storey_species LEFT JOIN f_arod_storey ON f_arod_storey.arodes_int_num=f_storey_species.arodes_int_num AND f_arod_storey.storey_cd=f_storey_species.storey_cd WHERE f_storey_species.arodes_int_num=? ORDER BY f_arod_storey.storey_rank_order, f_storey_species.species_rank_order") };
	}
}
