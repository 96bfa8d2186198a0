/*
 * ORMLite mapping of f_forest_range: a range code, its address text and its name.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * A forest range. Table f_forest_range.
 */
@Getter
@Setter
@DatabaseTable(tableName = "f_forest_range")
public class FForestRange {

	@DatabaseField(columnName = "forest_range_cd")
	private String forestRangeCd;

	/**
	 * Lombok names the accessors for this field after fRangeAdress, so they keep the f prefix and
	 * the column's spelling.
	 */
	@DatabaseField(columnName = "f_range_adress")
	private String fRangeAdress;

	@DatabaseField(columnName = "forest_range_name")
	private String forestRangeName;
}
