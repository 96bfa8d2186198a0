/*
 * ORMLite reads each row of f_storey_species into one object, and Lombok adds the accessors. Every
 * numeric field is boxed, so a NULL column stays null rather than becoming 0. No field is declared
 * as id, so ORMLite's id-based calls such as queryForId can't be used on this class.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * A species of a storey of a subarea. Table f_storey_species.
 */
@Getter
@Setter
@DatabaseTable(tableName = "f_storey_species")
public class FStoreySpecies {

	/**
	 * f_subarea has a column of the same name, mapped there to the field arodID.
	 */
	@DatabaseField(columnName = "arodes_int_num")
	private Integer arodesIntNum;

	@DatabaseField(columnName = "storey_cd")
	private String storeyCd;

	@DatabaseField(columnName = "species_cd")
	private String speciesCd;

	@DatabaseField(columnName = "species_rank_order")
	private Integer speciesRankOrder;

	@DatabaseField(columnName = "species_age")
	private Integer speciesAge;

	@DatabaseField(columnName = "part_cd")
	private String partCd;

	@DatabaseField(columnName = "bhd")
	private Float bhd;

	@DatabaseField(columnName = "height")
	private Float height;

	@DatabaseField(columnName = "site_class_cd")
	private String siteClassCd;

	@DatabaseField(columnName = "volume")
	private Float volume;
}
