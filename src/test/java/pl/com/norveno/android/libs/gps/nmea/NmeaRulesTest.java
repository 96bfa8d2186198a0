/*
 * Feeds sentences built by nmea to one NmeaParser and reads back the parsed objects after each
 * step. The last test builds GpsPacketData directly and runs GpsPacketValidator against thresholds
 * written to shared preferences. JUnit makes a new instance for each test method, so the parser
 * state of one test never reaches another.
 */
package pl.com.norveno.android.libs.gps.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.com.norveno.android.libs.gps.GpsSourcesTest.nmea;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.gps.GpsPacketValidator;
import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;

/**
 * The NMEA rules the GPS features rest on: what the parser accepts (checksum, field counts, talkers,
 * hemispheres, multi-sentence and multi-talker GSV, PLTIT) and the quality thresholds the packet
 * validator applies and alerts on. A plain application: the parser and validator need only resources
 * and preferences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NmeaRulesTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final NmeaParser parser = new NmeaParser(ctx.getResources());

	@Test
	public void checksumAndFieldCountDecideWhatIsParsed() {
		// A southern, western fix with quality 2 and a differential age of 3.0 seconds.
		String gga = nmea("GPGGA,101500.00,5213.5000,S,02100.0000,W,2,08,0.9,110.0,M,34.0,M,3.0,0120");
		// The last two characters are the checksum hex. They are replaced with 01, or with 00 when
		// they already end in 00, so the checksum always differs.
		String wrongSum = gga.substring(0, gga.length() - 2) + (gga.endsWith("00") ? "01" : "00");
		assertFalse(parser.parseSentence(wrongSum));
		// A sentence rejected for its checksum leaves no GGA behind.
		assertNull(parser.getGga());
		// The same sentence with its last field dropped fails on the field count, even with a
		// correct checksum.
		assertFalse("a field missing", parser.parseSentence(nmea("GPGGA,101500.00,5213.5000,S,02100.0000,W,2,08,0.9,110.0,M,34.0,M,3.0")));
		// Everything is lower-cased, then the talker and the letter fields are restored. This
		// leaves the checksum's hex digits lower case, and the parser must still accept them.
		assertTrue("lower-case checksum", parser.parseSentence(gga.toLowerCase().replace("$gpgga", "$GPGGA").replace(",s,", ",S,").replace(",w,", ",W,").replace(",m,", ",M,")));
		GGA fix = parser.getGga();
		// 5213.5000 S is 52 + 13.5/60 = 52.225 degrees, negated for the south; 02100.0000 W is 21
		// degrees, negated for the west.
		assertEquals(-52.225, NmeaHelper.coordNmeaToDouble(fix.getLat()), 1e-9);
		assertEquals(-21.0, NmeaHelper.coordNmeaToDouble(fix.getLon()), 1e-9);
		assertEquals(NmeaFixQuality.DGPS, NmeaFixQuality.fromValue(fix.getFixQuality()));
		assertEquals(3.0, fix.dgpsAge, 0);
		// GSA with the NMEA 4.1 system id, GNSS talker; VTG; GST.
		assertTrue(parser.parseSentence(nmea("GNGSA,A,3,04,05,09,12,,,,,,,,,1.8,0.9,1.5,1")));
		GSA gsa = parser.getGsa();
		assertEquals(1.8, gsa.getPdop(), 0);
		// The fix type is a character: '3' gives the numeric value 3, which maps to FIX_3D. The
		// trailing system-id field must not break the parse.
		assertEquals(NmeaFixTypes.FIX_3D, NmeaFixTypes.valueOf(Character.getNumericValue(gsa.getFixType())));
		assertTrue(parser.parseSentence(nmea("GPVTG,054.7,T,034.4,M,005.5,N,010.2,K,A")));
		// The km/h speed is the value before the K unit, 010.2.
		assertEquals(10.2, parser.getVtg().getSpeedKm(), 0);
		assertTrue(parser.parseSentence(nmea("GPGST,101500.00,1.2,0.8,0.6,45.0,0.03,0.04,0.05")));
		// In GST the latitude, longitude and altitude errors are the last three fields, so the
		// longitude error is 0.04.
		assertEquals(0.04, parser.getGST().longitudeError, 0);
		// A well-formed sentence with an unknown talker is still rejected.
		assertFalse("unknown talker", parser.parseSentence(nmea("XXGGA,101500.00,5213.5000,N,02100.0000,E,1,08,0.9,110.0,M,34.0,M,,")));
	}

	@Test
	public void gsvOfSeveralSentencesAndTalkersMakeOneSatelliteList() {
		// Two GPGSV sentences hold 4 + 1 satellites and one GLGSV holds 2, for seven in all. The
		// last GLGSV satellite has an empty SNR field.
		String[] group = {
				nmea("GPGSV,2,1,05,04,40,083,46,05,17,308,41,09,07,344,39,12,24,110,42"),
				nmea("GPGSV,2,2,05,17,60,200,44"),
				nmea("GLGSV,1,1,02,65,30,100,35,66,20,150,"),
		};
		for (String line : group) {
			assertTrue(line, parser.parseSentence(line));
		}
		// The group is published when the next one starts.
		assertTrue(parser.parseSentence(group[0]));
		GSV[] sats = parser.getGsv();
		assertEquals(7, sats.length);
		// Index 4 is the single satellite of the second GPGSV sentence.
		assertEquals(17, sats[4].getPrn());
		// Index 5 is the first GLONASS entry, which is marked as constellation 2.
		assertEquals(2, sats[5].constellation);
		assertEquals(66, sats[6].getPrn());
		// An empty SNR field is read as 0.
		assertEquals(0, sats[6].getSnr(), 0);
	}

	/**
	 * The GPS GSA names PRNs 04 and 05 and the GLONASS GSA names 65 and 66. The closing GPGSV
	 * publishes the two-talker satellite group.
	 */
	@Test
	public void gsaOfSeveralTalkersMarkTheSatellitesOfOneFix() {
		// Read as the GPS component reads: the GSA is taken after each sentence.
		for (String line : new String[] { nmea("GPGSA,A,3,04,05,,,,,,,,,,,1.8,0.9,1.5"), nmea("GLGSA,A,3,65,66,,,,,,,,,,,1.8,0.9,1.5"),
				nmea("GPGSV,1,1,02,04,40,083,46,05,17,308,41"), nmea("GLGSV,1,1,02,65,30,100,35,66,20,150,30"),
				nmea("GPGSV,1,1,02,04,40,083,46,05,17,308,41") }) {
			assertTrue(line, parser.parseSentence(line));
			// The result is ignored; taking the GSA after each sentence is what must keep both
			// talkers' lists in the fix.
			parser.getGsa();
		}
		assertEquals(4, parser.getGsv().length);
		for (GSV sat : parser.getGsv()) {
			// Every satellite, from either talker, must count as used in the fix.
			assertTrue("PRN " + sat.getPrn(), NmeaHelper.isSatFixed(sat, parser.getGsa()));
		}
	}

	@Test
	public void rangefinderLineGivesDistanceAndAzimuth() {
		assertTrue(parser.parseSentence(nmea("PLTIT,HV,32.8,F,123.4,D,2.0,D,32.7,F")));
		PLTIT shot = parser.getPltit();
		assertNotNull(shot);
		// The first distance field is 32.8 feet, and 32.8 × 0.3048 = 9.997 m, which falls within
		// 0.01 of 10.0. The last field, 32.7 feet, would give 9.967 and fail.
		assertEquals(10.0, shot.getDistanceInMeters(), 0.01);
		assertEquals(123.4, shot.getAzimuth(), 0);
	}

	/**
	 * Builds six satellites in which only the first fixedSats are marked as used. The packet is in
	 * state FIX with the given quality name and PDOP.
	 */
	private static GpsPacketData packet(String quality, double pdop, int fixedSats) {
		ArrayList<Satellite> sats = new ArrayList<>();
		for (int i = 0; i < 6; i++) {
			sats.add(new Satellite(10f, 40f, i + 1, 40f, i < fixedSats, Satellite.Constellation.GPS));
		}
		return new GpsPacketData(new GpsComponentState(GpsComponentStateType.FIX, quality), 21.0, 52.2, 110,
				new NmeaAccuracy(pdop), 0f, 0f, sats, System.currentTimeMillis(), 0);
	}

	@Test
	public void qualityThresholdsDecideValidityAndAlerts() {
		// With no thresholds stored, a DGPS packet is valid.
		GpsPacketData good = packet("DGPS", 1.8, 5);
		GpsPacketValidator.validate(ctx, good);
		assertTrue("no thresholds set", good.isValid);

		// Status choice 1, PDOP at most 2.0 and at least 4 satellites. commit writes
		// synchronously, so the validator below sees these values.
		ctx.getSharedPreferences(GpsQualityProperties.PKG_NAME, 0).edit()
				.putInt(GpsQualityProperties.GPS_STATUS_KEY, 1)
				.putFloat(GpsQualityProperties.MAX_PDOP_KEY, 2.0f)
				.putInt(GpsQualityProperties.MIN_SATELLITE_COUNT_KEY, 4).commit();
		GpsPacketValidator.validate(ctx, good);
		assertTrue(good.isValid);
		GpsPacketData single = packet("SINGLE", 1.8, 5);
		GpsPacketValidator.validate(ctx, single);
		assertFalse("below DGPS", single.isValid);
		GpsPacketData fewSats = packet("DGPS", 1.8, 3);
		GpsPacketValidator.validate(ctx, fewSats);
		// Only 3 of the 6 satellites are marked used, below the minimum of 4.
		assertFalse("3 of 4 satellites", fewSats.isValid);
		GpsPacketData highPdop = packet("DGPS", 2.5, 5);
		GpsPacketValidator.validate(ctx, highPdop);
		assertFalse("PDOP 2.5 over 2", highPdop.isValid);

		// Alerts only with the quality notice on, on the packet that crosses a limit.
		assertEquals(GpsPacketValidator.GpsPacketAlert.EMPTY_ALERT, GpsPacketValidator.getPacketAlert(ctx, highPdop, good, null));
		// The quality notice is a separate setting under the validator's own preference file.
		// Until it is on, no alert is produced.
		ctx.getSharedPreferences(GpsPacketValidator.PKG_NAME, 0).edit().putInt(GpsPacketValidator.GPS_QUALITY_KEY, 1).commit();
		// The previous packet is good and the new one breaks the PDOP limit, so this is a crossing
		// and it alerts.
		GpsPacketValidator.GpsPacketAlert alert = GpsPacketValidator.getPacketAlert(ctx, highPdop, good, null);
		assertEquals(ctx.getString(pl.com.norveno.android.libs.mlas.R.string.gps_notice_max_pdop), alert.getMessage());
		// A PDOP breach alerts with notice type 3 and the GPS alert sound.
		assertEquals(3, alert.getNoticeType());
		assertEquals(HapticFeedback.NotificationEvents.GPS_ALERT_SOUND, alert.getEvent());
		assertEquals(ctx.getString(pl.com.norveno.android.libs.mlas.R.string.gps_notice_gps_status),
				GpsPacketValidator.getPacketAlert(ctx, single, good, null).getMessage());
		assertEquals(ctx.getString(pl.com.norveno.android.libs.mlas.R.string.gps_notice_min_satellites),
				GpsPacketValidator.getPacketAlert(ctx, fewSats, good, null).getMessage());
		// When the previous packet already broke the limit, nothing is crossed, so there is no
		// alert.
		assertEquals(GpsPacketValidator.GpsPacketAlert.EMPTY_ALERT, GpsPacketValidator.getPacketAlert(ctx, highPdop, highPdop, null));

		// RTK Fix (choice 3) passes a fixed RTK position (GGA 4) and not a float one (5); RTK Float (2) passes both.
		ctx.getSharedPreferences(GpsQualityProperties.PKG_NAME, 0).edit().putInt(GpsQualityProperties.GPS_STATUS_KEY, 3).commit();
		GpsPacketData rtkFix = packet("RTK", 1.8, 5), rtkFloat = packet("FLOAT_RTK", 1.8, 5);
		GpsPacketValidator.validate(ctx, rtkFix);
		GpsPacketValidator.validate(ctx, rtkFloat);
		assertTrue(rtkFix.isValid);
		assertFalse(rtkFloat.isValid);
		ctx.getSharedPreferences(GpsQualityProperties.PKG_NAME, 0).edit().putInt(GpsQualityProperties.GPS_STATUS_KEY, 2).commit();
		GpsPacketValidator.validate(ctx, rtkFix);
		// Under choice 2 the fixed RTK packet is checked again, and it passes.
		assertTrue(rtkFix.isValid);
	}
}
