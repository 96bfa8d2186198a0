package pl.com.norveno.android.libs.gps.commons;

import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GSV;

public class NmeaHelper {

	/**
	 * NMEA (d)ddmm.mmmm to decimal degrees, keeping the sign.
	 */
	public static double coordNmeaToDouble(double nmea) {
		double abs = Math.abs(nmea);
		double degrees = Math.floor(abs / 100);
		double value = degrees + (abs - degrees * 100) / 60;
		return nmea < 0 ? -value : value;
	}

	/**
	 * Whether the satellite is one of those the GSA says the fix uses.
	 */
	public static boolean isSatFixed(GSV gsv, GSA gsa) {
		for (int prn : gsa.satellites) {
			if (prn != 0 && prn == gsv.getPrn()) {
				return true;
			}
		}
		return false;
	}
}
