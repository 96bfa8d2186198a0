/*
 * ORMLite entity for c_wood_head. Its stock_nr joins c_wood_pos, and its plan_pos joins
 * f_object_measures. Two fields have no column mapping and are filled only through their setters.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

/**
 * A wood stock of an object. Table c_wood_head.
 */
@Getter
@Setter
@DatabaseTable(tableName = "c_wood_head")
public class CWoodHead {

	/**
	 * WoodStockGroupFragment's query joins c_wood_pos on this column.
	 */
	@DatabaseField(columnName = "stock_nr")
	private String stockNr;

	/**
	 * Compared with the current object's id in WoodStockGroupFragment's query.
	 */
	@DatabaseField(columnName = "arodes_int_num")
	private Integer arodesIntNum;

	/**
	 * Linked to f_object_measures.plan_pos by a LEFT JOIN, so a head without a matching measure is
	 * still found through arodes_int_num.
	 */
	@DatabaseField(columnName = "plan_pos")
	private Long planPos;

	/**
	 * In ROD mode the selected values are matched against this column.
	 */
	@DatabaseField(columnName = "orig_document_nr")
	private String origDocumentNr;

	@DatabaseField(columnName = "orig_document_dat")
	private Date origDocumentDat;

	@DatabaseField(columnName = "wod_category_fl")
	private String wodCategoryFl;

	@DatabaseField(columnName = "wood_dat")
	private Date woodDat;

	private String measureCd;

	/**
	 * Also unmapped; it stays null unless it is set explicitly.
	 */
	private Integer planYear;

	/**
	 * The plan position as the forest office shows it: its last nine digits.
	 */
	public String getPlanPosToDisplay() {
		// No plan position gives null, not an empty string.
		if (planPos == null)
			return null;
		String s = planPos.toString();
		// For example, 1234567890123 gives "567890123"; values of nine digits or fewer are
		// returned whole.
		return s.length() > 9 ? s.substring(s.length() - 9) : s;
	}
}
