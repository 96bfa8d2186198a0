/*
 * ORMLite maps f_subarea rows onto this class, and Lombok adds the accessors.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * The description of a subarea. Table f_subarea.
 */
@Getter
@Setter
@DatabaseTable(tableName = "f_subarea")
public class FSubarea {

	/**
	 * The field name differs from its column, so ORMLite queries must use arodes_int_num.
	 */
	@DatabaseField(columnName = "arodes_int_num")
	private Integer arodID;

	/**
	 * Not annotated, so ORMLite neither creates nor fills a column for it, and it stays null until
	 * code sets it.
	 */
	private String addressForest;

	@DatabaseField(columnName = "sub_area")
	private Float subArea;

	@DatabaseField(columnName = "area_type_cd")
	private String areaTypeCd;
}
