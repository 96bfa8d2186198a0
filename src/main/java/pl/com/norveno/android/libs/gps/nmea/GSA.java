package pl.com.norveno.android.libs.gps.nmea;

/**
 * Immutable record of one GSA sentence: fix mode and type, the PRNs of the satellites used and the DOPs.
 */
public class GSA {

	public final long dataTime;
	public final char mode;
	public final char fixType;
	public final int[] satellites;
	public final double pdop;
	public final double hdop;
	public final double vdop;
	public final long updateTime;

	public GSA(long dataTime, char mode, char fixType, int[] satellites, double pdop, double hdop, double vdop,
			long updateTime) {
		this.dataTime = dataTime;
		this.mode = mode;
		this.fixType = fixType;
		this.satellites = satellites;
		this.pdop = pdop;
		this.hdop = hdop;
		this.vdop = vdop;
		this.updateTime = updateTime;
	}

	/**
	 * The fix type digit: '1' no fix, '2' 2D, '3' 3D.
	 */
	public char getFixType() {
		return fixType;
	}

	public double getPdop() {
		return pdop;
	}
}
