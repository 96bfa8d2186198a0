/*
 * Stores a PDOP and reports meters as that value times 6, so PDOP 1.5 gives 9.0 m.
 */
package pl.com.norveno.android.libs.gps.data;

/**
 * Accuracy expressed as a PDOP value.
 */
public class NmeaAccuracy extends GpsAccuracyBase {
	/**
	 * Marks a missing PDOP with -1, which converts to -6 m.
	 */
	public static final NmeaAccuracy INVALID_ACCURACY = new NmeaAccuracy(-1.0); 
    private static final int PDOP_METERS_RATIO = 6;
    private static final String PDOP_PREFIX = "PDOP: ";

	public NmeaAccuracy(double pdop) {
		super(pdop);
	}

	@Override
	public double getValueInMeters() {
		return value * PDOP_METERS_RATIO;
	}

	@Override
	public String getString() {
	    return PDOP_PREFIX + value;
	}

	@Override
	public double getValueInPdop() {
		return value;
	}
}
