/*
 * ORMLite entity for ac_opispow, keyed by lok and reached from AcLok.opispow. The two date columns
 * are stored as text and parsed into Date by ParseHelper on every read. Lombok supplies the
 * remaining accessors.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;

import pl.com.norveno.android.libs.forestinfo.utils.ParseHelper;
import lombok.Getter;
import lombok.Setter;

/**
 * The description of an estimate. Table ac_opispow.
 */
@Getter
@Setter
@DatabaseTable(tableName = "ac_opispow")
public class AcOpispow {

	/**
	 * The same key as AcLok; AcLok's opispow field loads this row by lok.
	 */
	@DatabaseField(columnName = "lok", id = true)
	private Long lok;

	@DatabaseField(columnName = "nr_rapt")
	private Integer nrRapt;

	@DatabaseField(columnName = "czpozyskdrewna")
	private String czpozyskdrewna;

	@DatabaseField(columnName = "st_pil")
	private String stPil;

	@DatabaseField(columnName = "pow_man")
	private Float powMan;

	@DatabaseField(columnName = "pow_zred")
	private Float powZred;

	@DatabaseField(columnName = "pow_prob")
	private Float powProb;

	@DatabaseField(columnName = "pow_odn")
	private Float powOdn;

	/**
	 * Stored as raw text. The hand-written getDatWprow below takes the place of the Lombok getter
	 * and returns a Date.
	 */
	@DatabaseField(columnName = "dat_wprow")
	private String datWprow;

	/**
	 * Same as datWprow: text in the table, returned as a Date by getDatKor.
	 */
	@DatabaseField(columnName = "dat_kor")
	private String datKor;

	@DatabaseField(columnName = "ter_podm")
	private String terPodm;

	@DatabaseField(columnName = "ter_jar")
	private String terJar;

	@DatabaseField(columnName = "ter_fal")
	private String terFal;

	@DatabaseField(columnName = "stok")
	private String stok;

	@DatabaseField(columnName = "ochrona")
	private String ochrona;

	/**
	 * Float wrappers, so NULL values in the table stay null.
	 */
	@DatabaseField(columnName = "pr_pod")
	private Float prPod;

	@DatabaseField(columnName = "p_pod_30")
	private String pPod30;

	@DatabaseField(columnName = "wys_pod")
	private Float wysPod;

	@DatabaseField(columnName = "negatyw")
	private String negatyw;

	@DatabaseField(columnName = "zanied")
	private String zanied;

	/**
	 * Parses on each call and caches nothing; a null or unparseable string gives whatever
	 * ParseHelper.parseDate returns for it.
	 */
	public Date getDatWprow() {
		return ParseHelper.parseDate(datWprow);
	}

	public Date getDatKor() {
		return ParseHelper.parseDate(datKor);
	}

	/**
	 * Hand-written getter named getpPod30, with a lowercase p after "get"; it returns the raw
	 * column text.
	 */
	public String getpPod30() {
		return pPod30;
	}
}
