/*
 * ORMLite mapping of c_ord_pos, linking an order number to a stock and sub-stock and giving the
 * ordered quantity.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * A position of a wood order. Table c_ord_pos.
 */
@Getter
@Setter
@DatabaseTable(tableName = "c_ord_pos")
public class COrdPos {

	/**
	 * Matches COrdHead.ordNr.
	 */
	@DatabaseField(columnName = "ord_nr")
	private Long ordNr;

	/**
	 * stock_nr and sub_stock_nr together match a CWoodPos row.
	 */
	@DatabaseField(columnName = "stock_nr")
	private String stockNr;

	@DatabaseField(columnName = "sub_stock_nr")
	private String subStockNr;

	@DatabaseField(columnName = "order_qty")
	private Float orderQty;
}
