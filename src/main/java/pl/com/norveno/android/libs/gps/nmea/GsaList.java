package pl.com.norveno.android.libs.gps.nmea;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the GSA sentences of the talkers of one fix (GP, GL, ...), the last one of each talker, and gives
 * them as one GSA with the satellites of all.
 */
public class GsaList {

	private final Map<TalkerIdentificator, GSA> gsaByTalker = new LinkedHashMap<TalkerIdentificator, GSA>();

	public synchronized void addGsa(GSA gsa, TalkerIdentificator talkerId, long listTime) {
		gsaByTalker.put(talkerId, gsa);
	}

	/**
	 * Drops the GSA of a talker not heard for more than nmeaTimeout ms; valid while one is left.
	 */
	public synchronized boolean isValid(int nmeaTimeout) {
		long now = System.currentTimeMillis();
		for (Iterator<GSA> it = gsaByTalker.values().iterator(); it.hasNext();) {
			if (now - it.next().dataTime > nmeaTimeout) {
				it.remove();
			}
		}
		return !gsaByTalker.isEmpty();
	}

	/**
	 * The last talker's GSA with the used satellites of every talker.
	 */
	public synchronized GSA getGsa() {
		GSA last = null;
		int count = 0;
		for (GSA gsa : gsaByTalker.values()) {
			last = gsa;
			count += gsa.satellites.length;
		}
		if (last == null) {
			return null;
		}
		int[] satellites = new int[count];
		int i = 0;
		for (GSA gsa : gsaByTalker.values()) {
			System.arraycopy(gsa.satellites, 0, satellites, i, gsa.satellites.length);
			i += gsa.satellites.length;
		}
		return new GSA(last.dataTime, last.mode, last.fixType, satellites, last.pdop, last.hdop, last.vdop,
				last.updateTime);
	}
}
