/*
 * ORMLite mapping of ac_masy2, with several rows per estimate lok, each holding one mass for a
 * species code, diameter class, length class and assortment.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * A wood mass of an estimate by species and assortment. Table ac_masy2.
 */
@Getter
@Setter
@DatabaseTable(tableName = "ac_masy2")
public class AcMasy2 {

	/**
	 * Not marked as an id, so ORMLite's id-based calls such as queryForId or update do not work
	 * for this table.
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
	 * Float wrapper, so a NULL mass stays null rather than becoming 0.
	 */
	@DatabaseField(columnName = "masa")
	private Float masa;
}
