package pl.com.norveno.android.libs.forestinfo.data.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;
import lombok.Setter;

/**
 * A forest object (subarea or compartment) of the SILP description. Table f_arodes.
 */
@Getter
@Setter
@DatabaseTable(tableName = "f_arodes")
public class FArodes {

	@DatabaseField(columnName = "arodes_int_num", id = true)
	private Integer id;

	@DatabaseField(columnName = "adress_forest")
	private String addressForest;

	@DatabaseField(columnName = "arodes_typ_cd")
	private String arodesTypCd;

	@DatabaseField(columnName = "order_key")
	private String orderKey;

	/**
	 * The compartment and subarea parts of the forest address (characters 12-17 and 19-25), e.g.
	 * "123 a".
	 */
	public String getShortAddressForest() {
		if (addressForest == null || addressForest.length() < 18)
			return addressForest;
		String compartment = addressForest.substring(11, 17).replace("-", " ").trim();
		String subarea = addressForest.substring(18, Math.min(25, addressForest.length())).replace("-", " ").trim();
		return subarea.length() > 0 ? compartment + " " + subarea : compartment;
	}
}
