/*
 * Treats the stored HDOP as both its meter and its PDOP value without conversion; getString gives
 * "HDOP: 1.2" for 1.2.
 */
package pl.com.norveno.android.libs.gps.data;

public class HDOPAccuracy extends GpsAccuracyBase {

	private final static String HDOP_PREFIX = "HDOP: ";

	public HDOPAccuracy(double accuracyVal) {
		super(accuracyVal);
	}

	@Override
	public double getValueInMeters() {
		return value;
	}

	@Override
	public double getValueInPdop() {
		return value;
	}

	@Override
	public String getString() {
		return HDOP_PREFIX + value;
	}

}
