/*
 * ORMLite entity for c_wood_pos, joined to c_wood_head by stock_nr. Some of its columns are the
 * group keys and sums used by the wood stock tabs. The last five fields have no column mapping and
 * are filled only through their setters.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

/**
 * A position (sub-stock) of a wood stock. Table c_wood_pos.
 */
@Getter
@Setter
@DatabaseTable(tableName = "c_wood_pos")
public class CWoodPos {

	/**
	 * Join key to c_wood_head.stock_nr; together with sub_stock_nr it also matches order and
	 * receipt positions.
	 */
	@DatabaseField(columnName = "stock_nr")
	private String stockNr;

	@DatabaseField(columnName = "sub_stock_nr")
	private String subStockNr;

	/**
	 * art_nr, species_cd and assort_cd are the columns that ArticleFragment, SpeciesFragment and
	 * AssortFragment group by.
	 */
	@DatabaseField(columnName = "art_nr")
	private String artNr;

	@DatabaseField(columnName = "species_cd")
	private String speciesCd;

	@DatabaseField(columnName = "assort_cd")
	private String assortCd;

	@DatabaseField(columnName = "dm")
	private Integer dm;

	@DatabaseField(columnName = "tree_length")
	private Float treeLength;

	/**
	 * begin_qty and stock_qty are summed per group; the STOCK option keeps only rows whose
	 * stock_qty is greater than 0.
	 */
	@DatabaseField(columnName = "begin_qty")
	private Float beginQty;

	@DatabaseField(columnName = "stock_qty")
	private Float stockQty;

	@DatabaseField(columnName = "begin_log_qty")
	private Float beginLogQty;

	@DatabaseField(columnName = "stock_log_qty")
	private Float stockLogQty;

	@DatabaseField(columnName = "quitt_dat")
	private Date quittDat;

	private String type;

	private CWoodHead woodHead;

	private COrdHead ordHead;

	private COrdPos ordPos;

	private CQuittHead quittHead;

	private CQuittPos quittPos;
}
