/*
 * Each rn_zest_poz_odb row becomes one object through ORMLite, with Lombok accessors. Rows share
 * nr_zst with RnZestOdb, and each of the two quantities has its own unit column.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * A position of a work statement. Table rn_zest_poz_odb.
 */
@Getter
@Setter
@DatabaseTable(tableName = "rn_zest_poz_odb")
public class RnZestPozOdb {

	@DatabaseField(columnName = "nr_zst")
	private Long nrZst;

	@DatabaseField(columnName = "plan_pos")
	private Integer planPos;

	@DatabaseField(columnName = "activity_cd")
	private String activityCd;

	/**
	 * Paired with placeUnitCd, while iloscPlan is paired with planUnitCd.
	 */
	@DatabaseField(columnName = "ilosc_place")
	private Float iloscPlace;

	@DatabaseField(columnName = "ilosc_plan")
	private Float iloscPlan;

	@DatabaseField(columnName = "place_unit_cd")
	private String placeUnitCd;

	@DatabaseField(columnName = "plan_unit_cd")
	private String planUnitCd;

	/**
	 * Boxed Integer, so a NULL column reads as null, not 0.
	 */
	@DatabaseField(columnName = "st_trudnosci")
	private Integer stTrudnosci;

	@DatabaseField(columnName = "exp_factor_perc")
	private Float expFactorPerc;

	@DatabaseField(columnName = "uwaga")
	private String uwaga;
}
