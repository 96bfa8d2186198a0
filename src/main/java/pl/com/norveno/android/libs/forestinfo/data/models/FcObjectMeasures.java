/*
 * Each fc_object_measures row becomes one object through ORMLite, with Lombok accessors. No id
 * field is declared, so ORMLite's id-based DAO calls don't apply.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * A measure of the plan project for an object. Table fc_object_measures.
 */
@Getter
@Setter
@DatabaseTable(tableName = "fc_object_measures")
public class FcObjectMeasures {

	/**
	 * Mapped as Long here, while rn_zest_poz_odb and rn_zlc_poz_odb map plan_pos as Integer.
	 */
	@DatabaseField(columnName = "plan_pos")
	private Long planPos;

	@DatabaseField(columnName = "object_ref")
	private Integer objectRef;

	@DatabaseField(columnName = "plan_year")
	private Integer planYear;

	@DatabaseField(columnName = "plan_type_cd")
	private String planTypeCd;

	@DatabaseField(columnName = "measure_cd")
	private String measureCd;

	@DatabaseField(columnName = "plan_obj_num")
	private String planObjNum;
}
