package pl.com.norveno.android.rangefinder;

import pl.com.norveno.android.libs.gps.nmea.PLTIT;

/**
 * Receives each measurement (PLTIT sentence) the rangefinder sends.
 */
public interface OnRangefinderNewPoint {

	void onRangefinderPoint(PLTIT pltit);
}
