/*
 * Immutable snapshot of one GPS reading: state, position, accuracy, speed and bearing, satellites,
 * fix time and DGPS age, with isValid as its only writable field.
 */
package pl.com.norveno.android.libs.gps.data;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.service.GpsComponentState;

/**
 * Bean class to hold GPS data parsed from GPS receiver device.
 */
public class GpsPacketData {
	/**
	 * Placeholder with STATE_NONE, zeros and a PDOP accuracy of 0. Its satellite list is null, so
	 * readers must check deviceSats before iterating.
	 */
	public static final GpsPacketData EMPTY_PACKET = new GpsPacketData(GpsComponentState.STATE_NONE, 0.0, 0.0, 0.0, new NmeaAccuracy(0.0), 0.0F, 0.0F, null, 0L, 0.0);
	
	public GpsPacketData(GpsComponentState state, double longitude, double latitude,
			double altitude, GpsAccuracy accuracy, Float speed, Float bearing,
			ArrayList<Satellite> deviceSats, long locationTime,
			double dgpsAge) {
		super();
		this.state = state;
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.speed = speed;
		this.bearing = bearing;
		this.deviceSats = deviceSats;
		this.locationTime = locationTime;
		this.dgpsAge = dgpsAge;
	}
	
	public final GpsComponentState state;
	public final double longitude;
	public final double latitude;
	public final double altitude;
	public final GpsAccuracy accuracy;
	public final Float speed;
	public final Float bearing;
	public final ArrayList<Satellite> deviceSats; 
	public final long locationTime;
	public final double dgpsAge;
	/**
	 * Starts true for every packet, EMPTY_PACKET included; being non-final, it can be cleared
	 * after construction.
	 */
	public boolean isValid = true;
}
