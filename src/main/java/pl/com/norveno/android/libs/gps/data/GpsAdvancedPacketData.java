package pl.com.norveno.android.libs.gps.data;

import java.util.ArrayList;

import pl.com.norveno.android.libs.gps.service.GpsComponentState;

/**
 * This class can additionally carry info about base station that GPS takes measurements from.
 */
public class GpsAdvancedPacketData extends GpsPacketData {

	/**
	 * This should be list of satellites that belong to base station 
	 */
	public final ArrayList<Satellite> baseSats;
	
	/**
	 * This should contain number of bytes that were already read from the base station source
	 */
	public final long bytesReadFromBase;
	
	/**
	 * @param bytesReadFromBase number of bytes that have been read from base station source
	 */
	public GpsAdvancedPacketData(GpsComponentState state, double longitude, double latitude, double altitude,
			GpsAccuracy accuracy, Float speed, Float bearing,
			ArrayList<Satellite> deviceSats, long locationTime,
			ArrayList<Satellite> baseSats, double dgpsAge, long bytesReadFromBase) {

		// deviceSats are the receiver's own satellites. baseSats are kept separately below.
		super(state, longitude, latitude, altitude, accuracy, speed, bearing,
				deviceSats, locationTime, dgpsAge);
		
		// The list is stored as passed, not copied, so later changes by the caller are visible
		// through this field.
		this.baseSats = baseSats;
		this.bytesReadFromBase = bytesReadFromBase;
	}

}
