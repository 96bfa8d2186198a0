/*
 * ORMLite mapping of ac_masy_prj, keyed like AcMasy2 by lok, species, diameter and length class
 * and assortment, with two mass columns.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * A computed and proposed wood mass of an estimate. Table ac_masy_prj.
 */
@Getter
@Setter
@DatabaseTable(tableName = "ac_masy_prj")
public class AcMasyPrj {

	/**
	 * Not marked as an id; rows are found by querying on lok.
	 */
	@DatabaseField(columnName = "lok")
	private Long lok;

	@DatabaseField(columnName = "gat_kod")
	private String gatKod;

	@DatabaseField(columnName = "kl_grub")
	private String klGrub;

	@DatabaseField(columnName = "kl_dlug")
	private String klDlug;

	@DatabaseField(columnName = "sortyment")
	private String sortyment;

	/**
	 * The computed value; masa_prop below holds the proposed one for the same key.
	 */
	@DatabaseField(columnName = "masa_obl")
	private Float masaObl;

	@DatabaseField(columnName = "masa_prop")
	private Float masaProp;
}
