package pl.com.norveno.android.libs.gps.service;

/**
 * State of a GPS reader: not searching, searching for a fix, fixed, or receiving broken NMEA.
 */
public enum GpsComponentStateType {
	NOT_SEARCHING, SEARCHING, FIX, NMEA_ERROR
}
