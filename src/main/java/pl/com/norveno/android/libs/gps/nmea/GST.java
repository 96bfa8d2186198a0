package pl.com.norveno.android.libs.gps.nmea;

/**
 * Immutable record of one GST sentence: the standard deviations of the position errors, in meters.
 */
public class GST {

	public final double latitudeError;
	public final double longitudeError;
	public final double heightError;

	public GST(double latitudeError, double longitudeError, double heightError) {
		this.latitudeError = latitudeError;
		this.longitudeError = longitudeError;
		this.heightError = heightError;
	}
}
