package pl.com.norveno.android.libs.gps.nmea;

/**
 * Immutable record of one VTG sentence: true and magnetic track, speed in knots and km/h, mode.
 */
public class VTG {

	public final long dataTime;
	public final double bearing;
	public final double magn;
	public final double speedKnots;
	public final double speedKm;
	public final char mode;

	public VTG(long dataTime, double bearing, double magn, double speedKnots, double speedKm, char mode) {
		this.dataTime = dataTime;
		this.bearing = bearing;
		this.magn = magn;
		this.speedKnots = speedKnots;
		this.speedKm = speedKm;
		this.mode = mode;
	}

	public double getBearing() {
		return bearing;
	}

	public double getMagn() {
		return magn;
	}

	public double getSpeedKm() {
		return speedKm;
	}
}
