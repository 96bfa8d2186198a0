/*
 * Immutable snapshot of one parsed GGA sentence, built by NmeaParser.parseGga with its fields in
 * sentence order. Latitude and longitude are stored unsigned beside their hemisphere letters, and
 * getLat and getLon turn them into signed values.
 */
package pl.com.norveno.android.libs.gps.nmea;

import android.text.TextUtils;

import java.util.Calendar;

public class GGA {
	/**
	 * Compared by NmeaParser.checkSentenceLength with the number of commas in a GGA sentence, not
	 * with the number of fields.
	 */
	public final static int NUMBER_OF_SUBSTRINGS = 14;

	public final long dataTime;
	public final Calendar timeoffix;
	public final double lat;
	public final char latDir;
	public final double lon;
	public final char lonDir;
	public final int fixquality;
	public final int nbSat;
	public final double hdop;
	public final double alt;
	public final double geoAlt;
	public final double dgpsAge;
	public final String dgpsStation;

	public final long updateTime;

	public GGA(long dataTime, Calendar timeoffix, double lat, char latDir,
			double lon, char lonDir, int fixquality, int nbSat, double hdop,
			double alt, double geoAlt, double dgpsAge, long updateTime, String dgpsStation) {
		super();
		this.dataTime = dataTime;
		this.timeoffix = timeoffix;
		this.lat = lat;
		this.latDir = latDir;
		this.lon = lon;
		this.lonDir = lonDir;
		this.fixquality = fixquality;
		this.nbSat = nbSat;
		this.hdop = hdop;
		this.alt = alt;
		this.geoAlt = geoAlt;
		this.dgpsAge = dgpsAge;
		this.updateTime = updateTime;
		// A null or empty station id is stored as null. NmeaParser passes "0" for an empty station
		// field, and that value is kept as it is.
		if (!TextUtils.isEmpty(dgpsStation)) {
			this.dgpsStation = dgpsStation;
		} else {
			this.dgpsStation = null;
		}
	}

	public Calendar getTimeoffix() {
		return timeoffix;
	}

	public double getLat() {
		// Southern latitudes become negative: lat 5130.5 with 'S' gives -5130.5. The value stays
		// in the unconverted form the parser read.
		return 'S' == getLatDir() ? lat * -1 : lat;
	}

	public char getLatDir() {
		return latDir;
	}

	public double getLon() {
		// Western longitudes become negative in the same way. Any letter other than 'W', including
		// the parser's '0' for an empty field, keeps the value positive.
		return 'W' == getLonDir() ? lon * -1 : lon;
	}

	public char getLonDir() {
		return lonDir;
	}

	public int getFixQuality() {
		return fixquality;
	}

	public int getNbSat() {
		return nbSat;
	}

	public double getHdop() {
		return hdop;
	}

	public double getAlt() {
		return alt;
	}

	public double getGeoAlt() {
		return geoAlt;
	}

	public double getDgpsAge() {
		return dgpsAge;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public String getDgpsStation() {
		return dgpsStation;
	}
}
