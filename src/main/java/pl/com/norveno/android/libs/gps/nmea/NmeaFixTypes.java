/*
 * GSA fix types by number, with a lookup from the number.
 */
package pl.com.norveno.android.libs.gps.nmea;

/**
 * Fix types of the GSA sentence.
 */
public enum NmeaFixTypes {
	INVALID(0), NO_FIX(1), FIX_2D(2), FIX_3D(3);

	public final int id;

	NmeaFixTypes(int id) {
		this.id = id;
	}

	/**
	 * Any id without a constant, e.g. 7, gives INVALID.
	 */
	public static NmeaFixTypes valueOf(int id) {
		for (NmeaFixTypes type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return INVALID;
	}
}
