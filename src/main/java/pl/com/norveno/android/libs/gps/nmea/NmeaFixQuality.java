/*
 * Maps the numeric GGA fix-quality code to named constants. fromValue returns INVALID for any code
 * it does not know.
 */
package pl.com.norveno.android.libs.gps.nmea;

public enum NmeaFixQuality {

	INVALID(0), SINGLE(1), DGPS(2), PPS(3), RTK(4), FLOAT_RTK(5), EST_DR(6), MANUAL(7), SIMULATION(8);

	private final int quality;

	private NmeaFixQuality(int quality) {
		this.quality = quality;
	}

	public int getQuality() {
		return quality;
	}

	public static NmeaFixQuality fromValue(int quality) {
		for (NmeaFixQuality nmeaFixQuality : values()) {
			if (nmeaFixQuality.quality == quality) {
				return nmeaFixQuality;
			}
		}
		return INVALID;
	}
	
	/**
	 * True for DGPS, RTK and FLOAT_RTK. A null argument gives false.
	 */
	public static boolean isDGPS(NmeaFixQuality nmeaFixQuality) {
		return DGPS.equals(nmeaFixQuality) || RTK.equals(nmeaFixQuality) || FLOAT_RTK.equals(nmeaFixQuality);
	}
	
}
