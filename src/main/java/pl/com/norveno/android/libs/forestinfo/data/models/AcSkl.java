/*
 * ORMLite mapping of ac_skl. Rows hang off a species row through gat_int_num, the same key as
 * AcSwsp.gatIntNum, and not through lok.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * The composition of a species of an estimate by diameter classes and heights. Table ac_skl.
 */
@Getter
@Setter
@DatabaseTable(tableName = "ac_skl")
public class AcSkl {

	/**
	 * Not marked as an id; it joins to AcSwsp.gatIntNum.
	 */
	@DatabaseField(columnName = "gat_int_num")
	private Long gatIntNum;

	@DatabaseField(columnName = "piers")
	private Integer piers;

	/**
	 * Integer wrappers keep NULL counts as null, not 0.
	 */
	@DatabaseField(columnName = "kl1")
	private Integer kl1;

	@DatabaseField(columnName = "kl2")
	private Integer kl2;

	@DatabaseField(columnName = "kl3")
	private Integer kl3;

	@DatabaseField(columnName = "kla")
	private Integer kla;

	@DatabaseField(columnName = "klb")
	private Integer klb;

	@DatabaseField(columnName = "klc")
	private Integer klc;

	@DatabaseField(columnName = "h1")
	private Integer h1;

	@DatabaseField(columnName = "h2")
	private Integer h2;

	@DatabaseField(columnName = "h3")
	private Integer h3;

	@DatabaseField(columnName = "h4")
	private Integer h4;

	@DatabaseField(columnName = "h5")
	private Integer h5;

	/**
	 * A Float, unlike the integer columns h1 to h5.
	 */
	@DatabaseField(columnName = "h")
	private Float h;
}
