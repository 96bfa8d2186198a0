/*
 * ORMLite mapping of ac_udz_prj, one row per estimate lok and species code, holding pairs of
 * values that end in _obl and _prj.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * The computed and projected species shares of an estimate. Table ac_udz_prj.
 */
@Getter
@Setter
@DatabaseTable(tableName = "ac_udz_prj")
public class AcUdzPrj {

	/**
	 * Not marked as an id; rows are found by querying on lok.
	 */
	@DatabaseField(columnName = "lok")
	private Long lok;

	@DatabaseField(columnName = "gat_kod")
	private String gatKod;

	/**
	 * The _o and _p suffixed species codes are kept next to gat_kod as separate string columns.
	 */
	@DatabaseField(columnName = "gat_kod_o")
	private String gatKodO;

	@DatabaseField(columnName = "gat_kod_p")
	private String gatKodP;

	/**
	 * Each _obl column is paired with a _prj column; both are Integer wrappers, so NULL stays
	 * null.
	 */
	@DatabaseField(columnName = "s2a_kr_obl")
	private Integer s2aKrObl;

	@DatabaseField(columnName = "s2a_kr_prj")
	private Integer s2aKrPrj;

	@DatabaseField(columnName = "s2b_kr_obl")
	private Integer s2bKrObl;

	@DatabaseField(columnName = "s2b_kr_prj")
	private Integer s2bKrPrj;
}
