/*
 * Each mli_measures row becomes one object through ORMLite, with Lombok accessors. Its columns are
 * a subset of fc_object_measures, and plan_pos is again a Long.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * A measure of the yearly plan. Table mli_measures.
 */
@Getter
@Setter
@DatabaseTable(tableName = "mli_measures")
public class MliMeasures {

	@DatabaseField(columnName = "plan_pos")
	private Long planPos;

	@DatabaseField(columnName = "object_ref")
	private Integer objectRef;

	@DatabaseField(columnName = "plan_year")
	private Integer planYear;

	@DatabaseField(columnName = "measure_cd")
	private String measureCd;
}
