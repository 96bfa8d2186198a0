/*
 * ORMLite mapping of ac_swsp. Each row ties a species code and layer to an estimate lok and
 * carries a gat_int_num that AcSkl rows point to.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * A species of an estimate. Table ac_swsp.
 */
@Getter
@Setter
@DatabaseTable(tableName = "ac_swsp")
public class AcSwsp {

	/**
	 * Links the row to AcLok.lok; not an id here, so several species can share one lok.
	 */
	@DatabaseField(columnName = "lok")
	private Long lok;

	@DatabaseField(columnName = "gat_kod")
	private String gatKod;

	@DatabaseField(columnName = "warstwa")
	private String warstwa;

	/**
	 * The key that AcSkl.gatIntNum refers to.
	 */
	@DatabaseField(columnName = "gat_int_num")
	private Long gatIntNum;

	/**
	 * Integer wrappers, so NULL values stay null.
	 */
	@DatabaseField(columnName = "s2a_kr")
	private Integer s2aKr;

	@DatabaseField(columnName = "s2b_kr")
	private Integer s2bKr;

	@DatabaseField(columnName = "wd")
	private Integer wd;

	@DatabaseField(columnName = "s2")
	private Integer s2;

	@DatabaseField(columnName = "s2b")
	private Integer s2b;

	@DatabaseField(columnName = "s3a")
	private Integer s3a;

	@DatabaseField(columnName = "s4")
	private Integer s4;

	@DatabaseField(columnName = "m")
	private Integer m;
}
