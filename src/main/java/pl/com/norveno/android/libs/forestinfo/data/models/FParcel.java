/*
 * ORMLite mapping of f_parcel. Each row holds a parcel's number, area and register numbers, with
 * the administrative codes stored as text columns.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * A land register parcel. Table f_parcel.
 */
@Getter
@Setter
@DatabaseTable(tableName = "f_parcel")
public class FParcel {

	/**
	 * Not marked as an id, so ORMLite's id-based calls do not work for this table.
	 */
	@DatabaseField(columnName = "parcel_int_num")
	private Integer parcelIntNum;

	/**
	 * Codes are kept as strings, which preserves any leading zeros.
	 */
	@DatabaseField(columnName = "county_cd")
	private String countyCd;

	@DatabaseField(columnName = "district_cd")
	private String districtCd;

	@DatabaseField(columnName = "municipality_cd")
	private String municipalityCd;

	@DatabaseField(columnName = "community_cd")
	private String communityCd;

	@DatabaseField(columnName = "parcel_nr")
	private String parcelNr;

	/**
	 * Float wrapper, so a missing area stays null rather than becoming 0.
	 */
	@DatabaseField(columnName = "parcel_area")
	private Float parcelArea;

	@DatabaseField(columnName = "dist_court_reg_nr")
	private String distCourtRegNr;

	@DatabaseField(columnName = "land_register_nr")
	private String landRegisterNr;
}
