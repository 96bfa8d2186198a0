/*
 * Holds one satellite as read from a GSV sentence. All fields are public and final, and four of
 * them also have getters.
 */
package pl.com.norveno.android.libs.gps.nmea;

/**
 * One satellite of a GSV sentence. constellation: 1 GPS, 2 GLONASS, 3 BEIDOU, 4 GALILEO.
 */
public class GSV {

	public final long dataTime;
	public final int satellitesInView;
	/**
	 * NmeaHelper.isSatFixed compares this PRN with the GSA's list of used satellites, where 0
	 * never counts as a match.
	 */
	public final int prn;
	public final double elevation;
	public final double azimuth;
	public final double snr;
	public final int constellation;

	public GSV(long dataTime, int satellitesInView, int prn, double elevation, double azimuth, double snr,
			int constellation) {
		this.dataTime = dataTime;
		this.satellitesInView = satellitesInView;
		this.prn = prn;
		this.elevation = elevation;
		this.azimuth = azimuth;
		this.snr = snr;
		this.constellation = constellation;
	}

	public int getPrn() {
		return prn;
	}

	public double getElevation() {
		return elevation;
	}

	public double getAzimuth() {
		return azimuth;
	}

	public double getSnr() {
		return snr;
	}
}
