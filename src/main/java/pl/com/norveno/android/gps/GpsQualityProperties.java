/*
 * Reads GPS quality thresholds and sampling settings from one private preferences file. Unset
 * thresholds come back as -1 so callers can skip that limit, while the interval and averaging
 * count fall back to fixed defaults. getMinGpsStatus turns a stored menu choice into a GGA
 * fix-quality code, and rank reorders codes so that comparisons place RTK fix above RTK float.
 */
package pl.com.norveno.android.gps;

import android.content.Context;
import android.content.SharedPreferences;

import pl.com.norveno.android.libs.gps.nmea.NmeaFixQuality;

public class GpsQualityProperties {
	public static final String GPS_STATUS_KEY = "gpsStatusKey";
	public static final String PKG_NAME = "pl.com.norveno.android.gps_quality";
	public static final String MAX_PDOP_KEY = "maxPdop";	
	public static final String MAX_HRMS_KEY = "maxHrms";	
	public static final String MIN_SATELLITE_COUNT_KEY = "minSatelliteCount";
	public static final String MAX_AGE_KEY = "maxDgpsAge";
	public static final String GPS_INTERVAL_KEY = "gpsInterval";
	public static final String GPS_AVG_POINTS_KEY = "gpsAvgPoints";
	
	
	/**
	 * Boxed sentinels; compare them with primitives so they unbox to a numeric comparison rather
	 * than a reference check.
	 */
	public static final Integer NO_VALUE_INT = -1;
	public static final Float NO_VALUE_FLOAT = -1.0f;
	
	public static final int DEFAULT_GPS_INTERVAL = 1;
	public static final int DEFAULT_GPS_AVG_POINTS = 10;
	
	public static int getGpsInterval(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(GPS_INTERVAL_KEY, DEFAULT_GPS_INTERVAL);
	}
	
	public static int getGpsAvgPoints(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(GPS_AVG_POINTS_KEY, DEFAULT_GPS_AVG_POINTS);
	}
	
	public static int getMinSatelliteCount(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(MIN_SATELLITE_COUNT_KEY, NO_VALUE_INT);
	}
			
	/**
	 * Stored as an int but returned as a double, so an unset value becomes -1.0 and still equals
	 * NO_VALUE_INT numerically.
	 */
	public static double getMaxDgpsAge(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(MAX_AGE_KEY, NO_VALUE_INT);
	}
	
	public static double getMaxHRMS(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		return prefs.getFloat(MAX_HRMS_KEY, NO_VALUE_FLOAT);
	}
	
	public static double getMaxPDOP(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		return prefs.getFloat(MAX_PDOP_KEY, NO_VALUE_FLOAT);
	}
	
	/**
	 * Maps the stored choice 1, 2 or 3 (DGPS, RTK Float, RTK Fix) to the quality of DGPS,
	 * FLOAT_RTK or RTK. Any other value, including unset -1, gives 0. Compare through rank.
	 */
	public static int getMinGpsStatus(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		int gpsStatus = prefs.getInt(GPS_STATUS_KEY, NO_VALUE_INT);
		
		// Any choice other than 1 to 3 leaves 0, which ranks below every quality code that isValid
		// and getPacketAlert compare against.
		int minGpsStatus = 0;
		switch(gpsStatus) {
		case 1:
			minGpsStatus = NmeaFixQuality.DGPS.getQuality();
			break;
		case 2:
			minGpsStatus = NmeaFixQuality.FLOAT_RTK.getQuality();
			break;
		case 3:
			minGpsStatus = NmeaFixQuality.RTK.getQuality();
			break;
		}
		
		return minGpsStatus;		
	}

	/**
	 * Orders GGA fix qualities by precision: the codes, except that an RTK fix (4) ranks above
	 * an RTK float (5).
	 */
	public static double rank(double quality) {
		// Worked values: RTK fix 4 becomes 9 - 4 = 5, RTK float 5 becomes 4, and DGPS 2 stays 2,
		// so fix > float > DGPS.
		return quality == NmeaFixQuality.RTK.getQuality() || quality == NmeaFixQuality.FLOAT_RTK.getQuality() ? 9 - quality : quality;
	}
	
}
