/*
 * Classifies a satellite PRN as GLONASS, BeiDou or SBAS by checking it against inclusive ranges
 * read from integer resources. initInstance must run before any check, and until it does every
 * check throws IllegalStateException. Calling it again reloads all six bounds.
 */
package pl.com.norveno.android.libs.gps.commons;

import android.content.Context;
import android.content.res.Resources;

import pl.com.norveno.android.libs.gps.R;

public class ConstellationHelper {

	private static int minGlonassPrn;
	private static int maxGlonassPrn;

	private static int minBeidouPrn;
	private static int maxBeidouPrn;
	
	private static int minSbasPrn;
	private static int maxSbasPrn;

	/**
	 * Volatile and written after the six bounds, so a thread that reads true also sees the loaded
	 * ranges.
	 */
	private static volatile boolean initialized = false;

	public static void initInstance(Context context) {
		Resources r = context.getResources();
		ConstellationHelper.minGlonassPrn = r.getInteger(R.integer.glonass_min_prn);
		ConstellationHelper.maxGlonassPrn = r.getInteger(R.integer.glonass_max_prn);

		ConstellationHelper.minBeidouPrn = r.getInteger(R.integer.beidou_min_prn);
		ConstellationHelper.maxBeidouPrn = r.getInteger(R.integer.beidou_max_prn);
		
		ConstellationHelper.minSbasPrn = r.getInteger(R.integer.sbas_min_prn);
		ConstellationHelper.maxSbasPrn = r.getInteger(R.integer.sbas_max_prn);
		
		initialized = true;
	}

	public static boolean isSatelliteGlonass(int prn) {
		if (!initialized) {
			throw new IllegalStateException(ConstellationHelper.class
					.getSimpleName() + " is not initialized!");
		}

		// Both ends are inclusive: with a range of 65 to 96, PRNs 65 and 96 match and 97 does not.
		return (prn >= minGlonassPrn && prn <= maxGlonassPrn);
	}

	public static boolean isSatelliteBeidou(int prn) {
		if (!initialized) {
			throw new IllegalStateException(ConstellationHelper.class
					.getSimpleName() + " is not initialized!");
		}

		return (prn >= minBeidouPrn && prn <= maxBeidouPrn);
	}
	
	public static boolean isSatelliteSbas(int prn) {
		if (!initialized) {
			throw new IllegalStateException(ConstellationHelper.class
					.getSimpleName() + " is not initialized!");
		}

		return (prn >= minSbasPrn && prn <= maxSbasPrn);
	}
	
}
