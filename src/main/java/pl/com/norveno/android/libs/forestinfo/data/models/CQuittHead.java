/*
 * ORMLite mapping of c_quitt_head, one row per receipt number, with its date and kind flag.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

/**
 * A wood receipt. Table c_quitt_head.
 */
@Getter
@Setter
@DatabaseTable(tableName = "c_quitt_head")
public class CQuittHead {

	/**
	 * A String, and matched by CQuittPos.quittNr.
	 */
	@DatabaseField(columnName = "quitt_nr")
	private String quittNr;

	@DatabaseField(columnName = "quitt_dat")
	private Date quittDat;

	/**
	 * Raw flag text; nothing here decodes it.
	 */
	@DatabaseField(columnName = "quitt_kind_fl")
	private String quittKindFl;
}
