/*
 * Parses NMEA text sentences into the latest GGA, GSA, GST, GSV, RMC, VTG and PLTIT values and
 * holds them for readers. In parseSentence each sentence must pass binary, checksum and
 * comma-count checks; a handler chosen by the command suffix then reads fields in order from one
 * shared splitter and replaces the cached value. GSV and GSA data from several talkers is gathered
 * in tempGsvList and tempGsa and published later: GSV when the next cycle starts, GSA when getGsa
 * is called. The getters for GGA, RMC and VTG drop values older than the nmea_timeout resource.
 */
package pl.com.norveno.android.libs.gps.nmea;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.R;

public class NmeaParser{
	private final static String TAG = NmeaParser.class.getSimpleName();
	private final static boolean debugMode = false;

	/**
	 * The GGA, RMC and VTG handlers create their object only after every field has been read, so a
	 * parse error leaves the previous value in place.
	 */
	private GGA gga;
	private GSA gsa;
	private GST gst;
	private GSV[] gsv;
	private RMC rmc;
	private VTG vtg;
	private PLTIT pltit;

	/**
	 * Work state for multi-talker data. firstTalker decides whose sentence 1 starts a new GSV
	 * cycle, and lastTalker detects a switch to another talker.
	 */
	private GsvList tempGsvList;
	private GsaList tempGsa;
	private TalkerIdentificator firstTalker;
	private TalkerIdentificator lastTalker;

	private final Resources resources;

	public NmeaParser(Resources resources) {
		this.resources = resources;
	}

	/**
	 * Checks the sentence against its trailing two characters, read as hex. Example: if the XOR of
	 * the body is 0x0A, "0a" is built and matches "*0A" regardless of case.
	 */
	private boolean computeChecksum(String sentence) {
		boolean valid = false;
		if (sentence.length() >= 2) {
			int checksum = 0;
			String sum = sentence.substring(sentence.length() - 2);

			if (sentence.startsWith("$")) {
				String body = sentence.substring(1, sentence.length());
				// The XOR covers everything after '$' up to the '*', or to the end of the string
				// if there is no '*'.
				int end = body.indexOf('*');
				if (end == -1) {
					end = body.length();
				}
				for (int i = 0; i < end; i++) {
					checksum ^= body.charAt(i);
				}
				String hex = Integer.toHexString(checksum);
				// toHexString gives a single digit for values below 16, so a zero is added to
				// compare with the two-character field.
				if (hex.length() == 1) {
					hex = "0" + hex;
				}
				if (hex.equalsIgnoreCase(sum)) {
					valid = true;
				}
			}
		}
		return valid;
	}

	public PLTIT getPltit() {
		return pltit;
	}

	public GGA getGga() {
		// Once more than nmea_timeout ms have passed since the fix was parsed, the cache is
		// cleared, and later calls return null until a new GGA arrives.
		if (gga != null && getCurrentTime() - gga.dataTime > resources.getInteger(R.integer.nmea_timeout)) {
			gga = null;
		}
		return gga;
	}

	public GST getGST() {
		return gst;
	}

	public GSA getGsa() {
		// Publishes the collected GSA of every talker while it is valid; until then the previous
		// gsa is returned.
		if (tempGsa != null && tempGsa.isValid(resources.getInteger(R.integer.nmea_timeout))) {
			gsa = tempGsa.getGsa();
		}
		return gsa;

	}

	public GSV[] getGsv() {
		return gsv;
	}

	public RMC getRmc() {
		// Same expiry rule as getGga, applied to the cached RMC.
		if (rmc != null && getCurrentTime() - rmc.dataTime > resources.getInteger(R.integer.nmea_timeout)) {
			rmc = null;
		}
		return rmc;
	}

	public VTG getVtg() {
		// Same expiry rule as getGga, applied to the cached VTG.
		if (vtg != null && getCurrentTime() - vtg.dataTime > resources.getInteger(R.integer.nmea_timeout)) {
			vtg = null;
		}
		return vtg;
	}

	/**
	 * Sentences are parsed in list order, so a later sentence of the same type overwrites an
	 * earlier one. The per-sentence results are discarded.
	 */
	public void setSentences(List<String> Sentences) {
		for (int i = 0; i < Sentences.size(); i++) {
			parseSentence(Sentences.get(i));
		}
	}

	/**
	 * Normalises one field. A trailing "*hh" checksum (any field containing '*') loses its last
	 * three characters, and empty text or "nan" in any case becomes "0". Examples: "42*7A" gives
	 * "42", and "*7A" gives "" and then "0".
	 */
	private String getValueString(String value) {
		String temp = value;
		if (temp.length() != 0) {
			if (value.contains("*")) {
				temp = value.substring(0, value.length() - 3);
			}
			if (StringUtils.isNullOrEmpty(temp)) {
				temp = "0";
			}
			if (temp.equals("")) {
				temp = "0";
			}
			if (temp.toLowerCase(Locale.ENGLISH).equals("nan")) {
				temp = "0";
			}
		} else {
			temp = "0";
		}
		return temp;
	}

	/**
	 * Same normalisation as getValueString, then Integer.valueOf. Text such as "12.5" throws
	 * NumberFormatException, which parseSentence catches.
	 */
	private int getValueInt(String value) {
		String temp = value;

		if (temp.length() != 0) {
			if (value.contains("*")) {
				temp = value.substring(0, value.length() - 3);
			}
			if (StringUtils.isNullOrEmpty(temp)) {
				temp = "0";
			}
			if (temp.equals("")) {
				temp = "0";
			}
			if (temp.toLowerCase(Locale.ENGLISH).equals("nan")) {
				temp = "0";
			}
		} else {
			temp = "0";
		}
		return Integer.valueOf(temp);
	}

	public boolean parseSentence(String sentence) {

		boolean parsed = false;
		if (!isBinarySentence(sentence)) {
			if (computeChecksum(sentence)) {
				if (checkSentenceLength(sentence)) {
					try {
						TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
						// The checksum check has already required a leading '$', so dropping the
						// first character leaves "GPGGA,..." and the first token is the command.
						splitter.setString(sentence.substring(1));
						String command = splitter.next();

						if (command.length() < 2) {
							return parsed;
						}
						String talkerIdString = command.substring(0, 2);
						// The first two characters must name a TalkerIdentificator constant. This
						// also applies to PLTIT, whose "PL" prefix must be supported for it to
						// reach its branch.
						if (talkerSupported(talkerIdString)) {
							TalkerIdentificator talkerId = TalkerIdentificator.getTalkerIdByName(talkerIdString);

							// Handlers are matched by suffix, so any supported talker's GGA, GSA
							// and other sentences share one handler. Only PLTIT has to match
							// exactly.
							if (command.endsWith("GGA")) {
								parseGga(splitter);
							} else if (command.endsWith("GSA")) {
								parseGsa(splitter, talkerId);
							} else if (command.endsWith("GSV")) {
								parseGsv(splitter, talkerId);
							} else if (command.endsWith("GST")) {
								parseGST(splitter);
							} else if (command.endsWith("RMC")) {
								parseRmc(splitter);
							} else if (command.endsWith("VTG")) {
								parseVtg(splitter);
							} else if (command.equals("PLTIT")) {
								parsePltit(splitter);
							} else {
								// A command with no handler returns false without logging.
								return parsed;
							}
							parsed = true;
						}
					} catch (NumberFormatException e) {
						Log.e(TAG, "Value format error at: " + sentence);
					} catch (IndexOutOfBoundsException e) {
						Log.e(TAG, "Field error at: " + sentence);
					}
				}
			} else {
				Log.e(TAG, "Checksum error at: " + sentence);
			}
		}
		return parsed;
	}

	private boolean isBinarySentence(String nmeaSentence) {
		// Also true when the text contains any character outside 0x00–0x7F, so such sentences are
		// ignored silently rather than logged.
		return nmeaSentence.startsWith("$$") || nmeaSentence.startsWith("$BIN")
				|| nmeaSentence.matches("[\\x00-\\x7F]*?[^\\x00-\\x7F]+.*?");
	}

	private boolean talkerSupported(String talkerIdentificator) {
		boolean supported = false;
		for (TalkerIdentificator ti : TalkerIdentificator.values()) {
			if (ti.toString().equals(talkerIdentificator)) {
				supported = true;
				break;
			}
		}
		return supported;
	}

	/**
	 * Validates the number of commas per sentence type: GGA 14, GSA 17 or 18, GST 8, VTG 9, PLTIT
	 * 9; RMC and GSV have their own rules. The command token is read only to pick the expected
	 * count.
	 */
	private boolean checkSentenceLength(String sentence) {
		boolean correct = true;

		if (sentence.length() > 1) {
			if (sentence.contains(",")) {
				int occurences = StringUtils.countOccurrences(sentence, ',');
				TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
				splitter.setString(sentence.substring(1));
				String command = splitter.next();

				if (command.endsWith("GGA")) {
					if (GGA.NUMBER_OF_SUBSTRINGS == occurences) {
						correct = true;
					} else {
						correct = false;
					}
				} else if (command.endsWith("GSA")) {
					if (17 == occurences || 18 == occurences) {
						correct = true;
					} else {
						correct = false;
					}
				} else if (command.endsWith("GSV")) {
					if (isGSVsentenceCorrect(occurences)) {
						correct = true;
					} else {
						correct = false;
					}
				} else if (command.endsWith("GST")) {
					if (8 == occurences) {
						correct = true;
					} else {
						correct = false;
					}
				} else if (command.endsWith("RMC")) {
					if (RMC.validSentenceLength(occurences)) {
						correct = true;
					} else {
						correct = false;
					}
				} else if (command.endsWith("VTG")) {
					if (9 == occurences) {
						correct = true;
					} else {
						correct = false;
					}
				} else if (command.equals("PLTIT")) {
					if (PLTIT.NUMBER_OF_SUBSTRINGS == occurences) {
						correct = true;
					} else {
						correct = false;
					}
				} else {
					// unsupported sentences are rejected without logging
					return false;
				}
			} else {
				correct = false;
			}
		} else {
			correct = false;
		}
		if (!correct) {
			Log.e(TAG, "Sentence length error at: " + sentence);
		}
		return correct;
	}

	/**
	 * Accepts comma counts where (commas - 3) or (commas - 4) is a multiple of 4. Example: a
	 * header plus 4 satellites gives 3 + 16 = 19 commas, and 19 - 3 = 16 is accepted; 20 is also
	 * accepted.
	 */
	private boolean isGSVsentenceCorrect(int occurences){
		boolean correct = false;
		int values = occurences - 3;
		if (values % 4 == 0){//case for all field completed
			correct = true;
		} else if (((occurences - 1) - 3) % 4 == 0){//case for last field unused or mistake in NMEA sentence
			correct = true;
		}
		return correct;
	}
	
	private void parsePltit(TextUtils.SimpleStringSplitter splitter) {
		// Only the "HV" message is parsed; any other PLTIT leaves the previous pltit untouched.
		// Values and one-letter units alternate, and an empty unit becomes '0'.
		if (getValueString(splitter.next()).trim().equals("HV")) {
			// The new object is assigned before its fields are read, so a format error in a later
			// field leaves a partly filled pltit.
			pltit = new PLTIT();
			pltit.setMessage("HV");
			pltit.setDistance(Double.valueOf(getValueString(splitter.next())));
			pltit.setDistanceUnit(getValueString(splitter.next()).charAt(0));
			pltit.setAzimuth(Double.valueOf(getValueString(splitter.next())));
			pltit.setAzimuthUnit(getValueString(splitter.next()).charAt(0));
			pltit.setInclination(Double.valueOf(getValueString(splitter.next())));
			pltit.setInclinationUnit(getValueString(splitter.next()).charAt(0));
			pltit.setSlope(Double.valueOf(getValueString(splitter.next())));
			pltit.setSlopeUnit(getValueString(splitter.next()).charAt(0));
		}
	}

	private void parseVtg(TextUtils.SimpleStringSplitter splitter) {
		// VTG alternates values with unit letters; each skipped next() drops the unit that follows
		// a value.
		double bearing = Double.valueOf(getValueString(splitter.next()));
		splitter.next();
		double magn = Double.valueOf(getValueString(splitter.next()));
		splitter.next();
		double speedKnots = Double.valueOf(getValueString(splitter.next()));
		splitter.next();
		double speedKm = Double.valueOf(getValueString(splitter.next()));
		splitter.next();
		char mode = getValueString(splitter.next()).charAt(0);
		vtg = new VTG(getCurrentTime(), bearing, magn, speedKnots, speedKm, mode);

	}

	private void parseRmc(TextUtils.SimpleStringSplitter splitter) {
		Calendar timeOfFix = Calendar.getInstance();
		Calendar date = Calendar.getInstance();
		String time = getValueString(splitter.next());

		// Needs at least 6 chars, i.e. hhmmss with or without a fraction such as "123519.00".
		// Otherwise the hour, minute and second are left unset.
		if (time.length() >= 6) {
			// hhmmss is split into hour, minute and second, e.g. "123519.00" gives 12:35:19. Year,
			// month and day are set to 0.
			timeOfFix.set(0, 0, 0, getValueInt(time.substring(0, 2)), getValueInt(time.substring(2, 4)),
					getValueInt(time.substring(4, 6)));
		} else {
			timeOfFix.set(0, 0, 0);
		}

		char status = getValueString(splitter.next()).charAt(0);
		double lat = Double.valueOf(getValueString(splitter.next()));
		char latDir = getValueString(splitter.next()).charAt(0);
		double lon = Double.valueOf(getValueString(splitter.next()));
		char lonDir = getValueString(splitter.next()).charAt(0);
		double speed = Double.valueOf(getValueString(splitter.next()));
		double bearing = Double.valueOf(getValueString(splitter.next()));
		String dateString = getValueString(splitter.next());

		if (dateString.length() >= 6) {
			// The field is read as ddmmyy and passed to Calendar.set as year, month and day.
			// Example: "230394" becomes set(94, 3, 23).
			date.set(getValueInt(dateString.substring(4, 6)), getValueInt(dateString.substring(2, 4)),
					getValueInt(dateString.substring(0, 2)));
		} else {
			date.set(0, 0, 0);
		}

		double magn = Double.valueOf(getValueString(splitter.next()));
		char magnDir = getValueString(splitter.next()).charAt(0);

		rmc = new RMC(getCurrentTime(), timeOfFix, status, lat, latDir, lon, lonDir, speed, bearing, date, magn,
				magnDir);

	}

	private void parseGST(TextUtils.SimpleStringSplitter splitter) {
		// The first five fields are skipped; the next three are read as latitude, longitude and
		// height errors.
		splitter.next();
		splitter.next();
		splitter.next();
		splitter.next();
		splitter.next();
		try {
			String latStr = splitter.next();
			String lngStr = splitter.next();
			if (latStr.isEmpty() || lngStr.isEmpty()) {
				// If either the latitude or the longitude error is empty, all three errors are
				// stored as 0.
				gst = new GST(0, 0, 0);
			} else {
				double latError = Double.valueOf(latStr);
				double lngError = Double.valueOf(lngStr);
				double heigthError = Double.valueOf(getValueString(splitter.next()));
				gst = new GST(latError, lngError, heigthError);
			}
		} catch (NumberFormatException e) {
			// A format error here is handled locally: gst keeps its previous value and
			// parseSentence still reports success.
			Log.w(TAG, "Cannot parse GST sentence");
		}
	}

	private void parseGsv(TextUtils.SimpleStringSplitter splitter, TalkerIdentificator talkerId) {
		int totalSentences = getValueInt(splitter.next());
		int numberOfSentence = getValueInt(splitter.next());
		// A new cycle starts on the very first GSV, or when sentence 1 arrives from the talker
		// seen first. The finished list is then published to gsv under the parser's lock, and a
		// fresh list is begun.
		if (tempGsvList == null || firstTalker == null || numberOfSentence == 1 && firstTalker.equals(talkerId)) {
			synchronized (this) {
				gsv = prepareGsvArray();
			}
			tempGsvList = new GsvList(totalSentences);
		}

		if (lastTalker != null) {
			if (!lastTalker.equals(talkerId)) {
				// When the talker changes, the counter is reset so that the new talker's sentence
				// 1 passes the check below.
				tempGsvList.resetSentenceCounter();
			}
		}
		lastTalker = talkerId;

		if (firstTalker == null) {
			firstTalker = talkerId;
		}

		// Only a sentence numbered higher than the last one stored is read, so repeats and
		// out-of-order sentences are ignored.
		if (numberOfSentence > tempGsvList.getNumberOfLastSentence()) {
			int satInV = Integer.valueOf(getValueString(splitter.next()));

			if (satInV > 0) {
				// Each satellite is a group of four fields: prn, elevation, azimuth and SNR.
				// Example: "07,79,048,42" gives prn 7, elevation 79, azimuth 48, SNR 42.
				while (splitter.hasNext()) {
					String possiblePrn = splitter.next();
					// A token containing '*' is the checksum-bearing tail and is not read as a
					// prn.
					if (!possiblePrn.contains("*")) {

						String t = getValueString(possiblePrn);

						if (!t.equals("0")) {
							int prn = Integer.valueOf(t);
							if (splitter.hasNext()) {
								double elevation = Double.valueOf(getValueString(splitter.next()));
								double azimuth = Double.valueOf(getValueString(splitter.next()));
								double snr = Double.valueOf(getValueString(splitter.next()));
								GSV gsvSingle = new GSV(getCurrentTime(), satInV, prn, elevation, azimuth, snr,
										getConstellationFromTalker(talkerId));

								tempGsvList.addGsv(gsvSingle, numberOfSentence, getCurrentTime());
							}
						} else {
							// An empty or zero prn also discards the three fields of its group,
							// which keeps the following groups aligned.
							for (int i = 0; i < 3; i++) {
								splitter.next();
							}
						}
					}
				}
			}
		}
	}

	private int getConstellationFromTalker(TalkerIdentificator talkerId) {
		// Talkers BD and GB map to 3, GA to 4, GL to 2, and every other talker to 1.
		int constellation = 1;

		if (TalkerIdentificator.BD.equals(talkerId) || TalkerIdentificator.GB.equals(talkerId)) {
			constellation = 3;
		} else if (TalkerIdentificator.GA.equals(talkerId)) {
			constellation = 4;
		} else if (TalkerIdentificator.GL.equals(talkerId)) {
			constellation = 2;
		}

		return constellation;
	}

	private GSV[] prepareGsvArray() {
		// Publishes the collected entries only while the list is younger than three times
		// nmea_timeout; otherwise it publishes an empty array, never null.
		return tempGsvList != null && tempGsvList.isValid(resources.getInteger(R.integer.nmea_timeout) * 3) ? tempGsvList
				.getGsvArray() : new GSV[0];
	}

	private boolean isSatelliteGlonass(int prn) {
		boolean inRange = false;
		// Returns true only for a prn inside the inclusive glonass_min_prn..glonass_max_prn
		// resource range; every other prn gives false.
		if (prn >= resources.getInteger(R.integer.glonass_min_prn) && prn <= resources.getInteger(R.integer.glonass_max_prn)) {
			inRange = true;
		} else if (prn >= resources.getInteger(R.integer.gps_min_prn) && prn <= resources.getInteger(R.integer.gps_max_prn)) {
			inRange = false;
		}
		return inRange;
	}

	private void parseGsa(TextUtils.SimpleStringSplitter splitter, TalkerIdentificator talkerId) {
		long updateTime = new Date().getTime();
		int[] satellites = new int[12];
		char mode = getValueString(splitter.next()).charAt(0);
		char fixType = getValueString(splitter.next()).charAt(0);
		// Twelve satellite id fields are read, and an empty field becomes 0.
		for (int j = 0; j < satellites.length; j++) {
			satellites[j] = Integer.valueOf(getValueString(splitter.next()));

		}
		double pdop = Double.valueOf(getValueString(splitter.next()));
		double hdop = Double.valueOf(getValueString(splitter.next()));
		double vdop = Double.valueOf(getValueString(splitter.next()));
		// The optional eighteenth comma that checkSentenceLength accepts adds one more field,
		// which is consumed and discarded.
		if (splitter.hasNext()) {
			splitter.next();
		}
		if (tempGsa == null){
			tempGsa = new GsaList();
		}
		GSA newGsa = new GSA(getCurrentTime(), mode, fixType, satellites, pdop, hdop, vdop, updateTime);
		// Stored per talker in tempGsa; getGsa publishes the combined result later.
		tempGsa.addGsa(newGsa, talkerId, getCurrentTime());
	}

	private void parseGga(TextUtils.SimpleStringSplitter splitter) {
		long updateTime = new Date().getTime();
		Calendar timeOfFix = Calendar.getInstance();
		String time = getValueString(splitter.next());

		// As in RMC, exactly 6 chars ("123519") is enough here.
		if (time.length() >= 6) {
			timeOfFix.set(0, 0, 0, getValueInt(time.substring(0, 2)), getValueInt(time.substring(2, 4)),
					getValueInt(time.substring(4, 6)));
		} else {
			timeOfFix.set(0, 0, 0);
		}

		double lat = Double.valueOf(getValueString(splitter.next()));
		char latDir = getValueString(splitter.next()).charAt(0);
		double lon = Double.valueOf(getValueString(splitter.next()));
		char lonDir = getValueString(splitter.next()).charAt(0);
		// fixQuality is kept as the raw code; NmeaFixQuality.fromValue can convert it.
		int fixQuality = Integer.valueOf(getValueString(splitter.next()));
		int nbSat = Integer.valueOf(getValueString(splitter.next()));
		double hdop = Double.valueOf(getValueString(splitter.next()));
		double alt = Double.valueOf(getValueString(splitter.next()));

		// M
		splitter.next();

		double geoAlt = Double.valueOf(getValueString(splitter.next()));

		// M
		splitter.next();

		double dgpsAge = Double.valueOf(getValueString(splitter.next()));
		// The station id is the last field, so getValueString also removes its "*hh" checksum; an
		// empty id arrives as "0".
		String dgpsStation = getValueString(splitter.next());

		gga = new GGA(getCurrentTime(), timeOfFix, lat, latDir, lon, lonDir, fixQuality, nbSat, hdop, alt, geoAlt,
				dgpsAge, updateTime, dgpsStation);
	}

	/**
	 * Wall-clock milliseconds, used both to stamp parsed values and for every staleness check.
	 */
	private long getCurrentTime() {
		return System.currentTimeMillis();
	}
}
