/*
 * Declares two tables for the parcel tab, both reached through f_arod_land_use, which links the
 * subarea to parcels and their shapes. The first lists the land-register parcels the subarea lies
 * on. The second lists the land uses it covers within them.
 */
package pl.com.norveno.android.libs.forestinfo.activities.fragments.inventory;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.RawTablesFragment;

/**
 * Inventory tab: Land register parcels of the subarea and their land uses.
 */
public class ParcelFragment extends RawTablesFragment {

	@Override
	protected Table[] createTables() {
		// DISTINCT in the first query is needed because the subarea can have several land-use rows
		// on one parcel; without it, the parcel would repeat once per row. The second query joins
		// on both parcel_int_num and shape_nr, so each land-use row of the subarea is matched only
		// with the parcel land use of the same shape. It selects both tables with *, so the four
		// column names are looked up among the columns of both.
		return new Table[] {
				new Table(R.string.forestinfo_inventory_parcel_title,
						new int[] { R.string.forestinfo_inventory_parcel_county, R.string.forestinfo_inventory_parcel_district, R.string.forestinfo_inventory_parcel_municipality, R.string.forestinfo_inventory_parcel_community, R.string.forestinfo_inventory_parcel_parcel_nr, R.string.forestinfo_inventory_parcel_area, R.string.forestinfo_inventory_parcel_dist_court_reg_nr, R.string.forestinfo_inventory_parcel_land_register_nr, R.string.forestinfo_inventory_parcel_add_info },
						new String[] { "county_cd", "district_cd", "municipality_cd", "community_cd", "parcel_nr", "parcel_area", "dist_court_reg_nr", "land_register_nr", "add_info" },
						"SELECT DISTINCT f_parcel.* FROM f_parcel JOIN f_arod_land_use ON f_arod_land_use.parcel_int_num=f_parcel.parcel_int_num WHERE f_arod_land_use.arodes_int_num=?"),
				new Table(R.string.forestinfo_inventory_parcel_land_use_title,
						new int[] { R.string.forestinfo_inventory_parcel_land_use_area_use, R.string.forestinfo_inventory_parcel_land_use_arod_area, R.string.forestinfo_inventory_parcel_land_use_parcel_area, R.string.forestinfo_inventory_parcel_land_use_soil_quality },
						new String[] { "area_use_cd", "arod_area", "land_use_area", "soil_quality_cd" },
						"SELECT f_parcel_land_use.*, f_arod_land_use.* FROM f_arod_land_use JOIN f_parcel_land_use ON f_parcel_land_use.parcel_int_num=f_arod_land_use.parcel_int_num AND f_parcel_land_use.shape_nr=f_arod_land_use.shape_nr WHERE f_arod_land_use.arodes_int_num=?") };
	}
}
