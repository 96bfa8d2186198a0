/*
 * Immutable holder for the fields of one RMC sentence. The constructor stores each value in a
 * public final field, and the getters return those fields unchanged. validSentenceLength lets a
 * caller check the field count of a split sentence before it builds an instance.
 */
package pl.com.norveno.android.libs.gps.nmea;

import java.util.Calendar;

public class RMC {

	/**
	 * validSentenceLength accepts 12 or 13 substrings; any other count, such as 11 or 14, returns
	 * false.
	 */
	public static final int ALT_NUMBER_OF_SUBSTRINGS = 13;
	
	public static final int NUMBER_OF_SUBSTRINGS = 12;
	
	public final Calendar timeoffix;
	public final char status;
	public final double lat;
	public final char latDir;
	public final double lon;
	public final char lonDir;
	public final double speed;
	public final double bearing;
	public final Calendar date;
	public final double magn;
	public final char magnDir;
	/**
	 * dataTime is set by the constructor but has no getter, so callers read this public field
	 * directly.
	 */
	public final long dataTime;

	public static boolean validSentenceLength(int length) {
		return length == NUMBER_OF_SUBSTRINGS || length == ALT_NUMBER_OF_SUBSTRINGS;
	}

	/**
	 * dataTime comes first, ahead of the sentence fields. The Calendar arguments are stored as the
	 * references passed in, so later changes the caller makes to them show through this object.
	 */
	public RMC(long dataTime, Calendar timeoffix, char status, double lat, char latDir, double lon, char lonDir,
			double speed, double bearing, Calendar date, double magn, char magnDir) {
		this.dataTime = dataTime;
		this.timeoffix = timeoffix;
		this.status = status;
		this.lat = lat;
		this.latDir = latDir;
		this.lon = lon;
		this.lonDir = lonDir;
		this.speed = speed;
		this.bearing = bearing;
		this.date = date;
		this.magn = magn;
		this.magnDir = magnDir;
	}

	public Calendar getTimeoffix() {
		return timeoffix;
	}

	public char getStatus() {
		return status;
	}

	public double getLat() {
		return lat;
	}

	public char getLatDir() {
		return latDir;
	}

	public double getLon() {
		return lon;
	}

	public char getLonDir() {
		return lonDir;
	}

	public double getSpeed() {
		return speed;
	}

	public double getBearing() {
		return bearing;
	}

	public Calendar getDate() {
		return date;
	}

	public double getMagn() {
		return magn;
	}

	public char getMagnDir() {
		return magnDir;
	}

}
