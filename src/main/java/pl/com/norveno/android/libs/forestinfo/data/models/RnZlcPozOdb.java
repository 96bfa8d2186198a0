/*
 * Each rn_zlc_poz_odb row becomes one object through ORMLite, with Lombok accessors. nr_zlc
 * matches RnZlcOdb, and arodes_int_num matches the column of that name in f_subarea and
 * f_storey_species.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * A position of a work order. Table rn_zlc_poz_odb.
 */
@Getter
@Setter
@DatabaseTable(tableName = "rn_zlc_poz_odb")
public class RnZlcPozOdb {

	@DatabaseField(columnName = "nr_zlc")
	private Long nrZlc;

	@DatabaseField(columnName = "plan_pos")
	private Integer planPos;

	@DatabaseField(columnName = "arodes_int_num")
	private Integer arodesIntNum;

	@DatabaseField(columnName = "activity_cd")
	private String activityCd;

	@DatabaseField(columnName = "measure_cd")
	private String measureCd;

	/**
	 * One quantity with a single unit, unitCd, unlike the two quantity and unit pairs of
	 * RnZestPozOdb.
	 */
	@DatabaseField(columnName = "ilosc")
	private Float ilosc;

	@DatabaseField(columnName = "unit_cd")
	private String unitCd;

	@DatabaseField(columnName = "uwaga")
	private String uwaga;
}
