/*
 * ORMLite mapping of c_quitt_pos, linking a receipt number to a stock and sub-stock and giving the
 * received quantity.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * A position of a wood receipt. Table c_quitt_pos.
 */
@Getter
@Setter
@DatabaseTable(tableName = "c_quitt_pos")
public class CQuittPos {

	/**
	 * Matches CQuittHead.quittNr.
	 */
	@DatabaseField(columnName = "quitt_nr")
	private String quittNr;

	/**
	 * stock_nr and sub_stock_nr together match a CWoodPos row.
	 */
	@DatabaseField(columnName = "stock_nr")
	private String stockNr;

	@DatabaseField(columnName = "sub_stock_nr")
	private String subStockNr;

	@DatabaseField(columnName = "quitt_qty")
	private Float quittQty;
}
