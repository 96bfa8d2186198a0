/*
 * ORMLite entity for ac_lok. Its lok value serves both as the id and as the foreign key for the
 * AcOpispow and AcDost rows.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * An estimate (szacunek) of an object; its description and access share the key lok. Table ac_lok.
 */
@Getter
@Setter
@DatabaseTable(tableName = "ac_lok")
public class AcLok {

	@DatabaseField(columnName = "lok", id = true)
	private Long lok;

	/**
	 * Refers to the estimate's object through its arodes_int_num-style integer id.
	 */
	@DatabaseField(columnName = "object_ref")
	private Integer objectRef;

	@DatabaseField(columnName = "typ_szac")
	private String typSzac;

	@DatabaseField(columnName = "rok")
	private Integer rok;

	@DatabaseField(columnName = "gr_czynn")
	private String grCzynn;

	/**
	 * foreignAutoRefresh makes ORMLite fetch the whole AcOpispow row with the same lok whenever
	 * this row is read, which costs one extra query per row.
	 */
	@DatabaseField(columnName = "lok", foreign = true, foreignAutoRefresh = true)
	private AcOpispow opispow;

	/**
	 * Shares the lok column with the id and with opispow; the AcDost row is fetched in the same
	 * way.
	 */
	@DatabaseField(columnName = "lok", foreign = true, foreignAutoRefresh = true)
	private AcDost dost;
}
