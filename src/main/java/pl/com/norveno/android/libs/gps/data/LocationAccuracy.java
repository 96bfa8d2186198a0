/*
 * Holds accuracy in meters. PDOP is derived by dividing by 6, so 12 m gives 2.0, and getString
 * prints two decimals, giving "12.00m".
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.Locale;

public class LocationAccuracy extends GpsAccuracyBase {

	private static final int PDOP_METERS_RATIO = 6;
	private static final String METERS_APPENDIX = "m";

	public LocationAccuracy(double value) {
		super(value);
	}

	@Override
	public String getString() {
		return String.format(Locale.ENGLISH, "%.2f", value) + METERS_APPENDIX;
	}

	@Override
	public double getValueInPdop() {
		return value / PDOP_METERS_RATIO;
	}

	@Override
	public double getValueInMeters() {
		return value;
	}

}
