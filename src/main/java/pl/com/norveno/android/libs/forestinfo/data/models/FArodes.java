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
	 * The compartment, subdivision and subarea parts of the forest address
	 * ("RR-NN-O-LL-OOOOOO-PPPP-WW"), trimmed, without a subarea number 00: e.g. "123 a".
	 */
	public String getShortAddressForest() {
		if (addressForest == null || addressForest.length() < 12)
			return addressForest;
		StringBuilder sb = new StringBuilder();
		String[] parts = addressForest.substring(11).split("-");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i].trim();
			if (part.length() == 0 || (i == 2 && part.equals("00")))
				continue;
			sb.append(sb.length() > 0 ? " " : "").append(part);
		}
		return sb.toString();
	}
}
