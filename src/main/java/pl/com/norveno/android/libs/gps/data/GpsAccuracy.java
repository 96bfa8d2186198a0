package pl.com.norveno.android.libs.gps.data;

/**
 * Accuracy of a GPS position, in meters and as PDOP.
 */
public interface GpsAccuracy {

	double getValueInMeters();

	double getValueInPdop();

	String getString();

	boolean isInvalid();
}
