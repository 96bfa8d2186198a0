package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * A planned measure of the forest management plan for an object. Table f_object_measures.
 */
@Getter
@Setter
@DatabaseTable(tableName = "f_object_measures")
public class FObjectMeasures {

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

	@DatabaseField(columnName = "actual_qty_fl")
	private String actualQtyFl;

	@DatabaseField(columnName = "measure_done_fl")
	private String measureDoneFl;

	/**
	 * The plan position as the forest office shows it: its last nine digits.
	 */
	public String getPlanPosToDisplay() {
		if (planPos == null)
			return null;
		String s = planPos.toString();
		return s.length() > 9 ? s.substring(s.length() - 9) : s;
	}
}
