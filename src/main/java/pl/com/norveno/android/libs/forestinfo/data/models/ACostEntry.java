package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

/**
 * A booked work on an object. Table a_cost_entry.
 */
@Getter
@Setter
@DatabaseTable(tableName = "a_cost_entry")
public class ACostEntry {

	@DatabaseField(columnName = "arodes_int_num")
	private Integer arodesIntNum;

	@DatabaseField(columnName = "plan_pos")
	private Long planPos;

	private String measureCd;

	@DatabaseField(columnName = "booking_dat")
	private Date bookingDat;

	@DatabaseField(columnName = "activity_cd")
	private String activityCd;

	@DatabaseField(columnName = "qty_1")
	private Float qty1;

	@DatabaseField(columnName = "unit_cd")
	private String unitCd;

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
