/*
 * Each rn_zest_odb row becomes one object through ORMLite, with Lombok accessors. Apart from
 * nr_zst, its columns repeat those of rn_zlc_odb.
 */
package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

/**
 * A work statement of a work order. Table rn_zest_odb.
 */
@Getter
@Setter
@DatabaseTable(tableName = "rn_zest_odb")
public class RnZestOdb {

	@DatabaseField(columnName = "nr_zst")
	private Long nrZst;

	/**
	 * The same column as RnZlcOdb.nrZlc: the work order this statement is for.
	 */
	@DatabaseField(columnName = "nr_zlc")
	private Long nrZlc;

	/**
	 * ORMLite's Date conversion reads this column, and a NULL gives null.
	 */
	@DatabaseField(columnName = "ins_dat")
	private Date insDat;

	@DatabaseField(columnName = "upd_dat")
	private Date updDat;

	@DatabaseField(columnName = "nazwa_1")
	private String nazwa1;

	@DatabaseField(columnName = "nazwa_2")
	private String nazwa2;

	@DatabaseField(columnName = "exp_fl")
	private String expFl;

	@DatabaseField(columnName = "forest_range_cd")
	private String forestRangeCd;
}
