/*
 * ORMLite mapping of ac_dost, with Lombok getters and setters: a lok key and twelve string
 * columns.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * The access of an estimate: flags dost1..dost12, "X" when set. Table ac_dost.
 */
@Getter
@Setter
@DatabaseTable(tableName = "ac_dost")
public class AcDost {

	/**
	 * The same key as AcLok; AcLok loads this row through its dost field, which is mapped on the
	 * lok column.
	 */
	@DatabaseField(columnName = "lok", id = true)
	private Long lok;

	/**
	 * Each dostN field holds the raw column text; nothing here turns it into a boolean, so callers
	 * compare the string themselves.
	 */
	@DatabaseField(columnName = "dost1")
	private String dost1;

	@DatabaseField(columnName = "dost2")
	private String dost2;

	@DatabaseField(columnName = "dost3")
	private String dost3;

	@DatabaseField(columnName = "dost4")
	private String dost4;

	@DatabaseField(columnName = "dost5")
	private String dost5;

	@DatabaseField(columnName = "dost6")
	private String dost6;

	@DatabaseField(columnName = "dost7")
	private String dost7;

	@DatabaseField(columnName = "dost8")
	private String dost8;

	@DatabaseField(columnName = "dost9")
	private String dost9;

	@DatabaseField(columnName = "dost10")
	private String dost10;

	@DatabaseField(columnName = "dost11")
	private String dost11;

	@DatabaseField(columnName = "dost12")
	private String dost12;
}
