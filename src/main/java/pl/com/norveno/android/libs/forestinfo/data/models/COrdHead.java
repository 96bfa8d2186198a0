/*
 * ORMLite mapping of c_ord_head, one row per order number.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

/**
 * A wood order. Table c_ord_head.
 */
@Getter
@Setter
@DatabaseTable(tableName = "c_ord_head")
public class COrdHead {

	/**
	 * COrdPos rows refer to this value through their ordNr.
	 */
	@DatabaseField(columnName = "ord_nr")
	private Long ordNr;

	@DatabaseField(columnName = "ord_dat")
	private Date ordDat;

	@DatabaseField(columnName = "del_nr")
	private String delNr;
}
