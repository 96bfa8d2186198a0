/*
 * Turns raw NMEA sentences into the latest GGA, GSA, GSV and VTG records and builds GpsPacketData
 * snapshots from them. Subclasses call initNmeaParser first, then feed lines to parseNmeaSentence
 * and read snapshots with createPacketDataFromNmea. Both methods share the stored records under
 * nmeaSync. If parsing throws, the class switches for good into a logging mode. It writes a header
 * with the exception to an NMEA log file in the app's external files directory and appends raw
 * sentences. Once its counter runs out it rejects all input and reports only an error state.
 */
package pl.com.norveno.android.libs.gps.service;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.content.DeviceInfoHelper;
import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsAccuracy;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.data.HDOPAccuracy;
import pl.com.norveno.android.libs.gps.data.NmeaAccuracy;
import pl.com.norveno.android.libs.gps.data.RMSAccuracy;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GST;
import pl.com.norveno.android.libs.gps.nmea.GSV;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixQuality;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixTypes;
import pl.com.norveno.android.libs.gps.nmea.NmeaParser;
import pl.com.norveno.android.libs.gps.nmea.VTG;

public abstract class GpsComponentBaseNmea {
    private static final boolean DEBUG = false;
	private static final String TAG = GpsComponentBaseNmea.class.getSimpleName();
	
	private final Object nmeaSync = new Object();
	
	private NmeaParser nmeaParser;
	
	private GSV[] gsv;
	private GGA gga;
	private GSA gsa;
	private VTG vtg;
	
	private Context context;
	
	private final static boolean logToFile = false;

	public static final String NMEA_LOG_FILE = "nmea_log.txt";
	private File nmeaFileLog = null;
	private boolean saveToFile = false;
	private boolean stopGpsComponent = false;
	
	/**
	 * Counts down once for the failing sentence and once for each later one, so 60 raw sentences
	 * end up in the log before the stop.
	 */
	private int sentenceCounter = 60; //after 60 sentence in fileLog stop gpsComponent
	
	/**
	 * Must run before any sentence is parsed, because the parser and the log file are both created
	 * here and stay null until then.
	 */
	protected void initNmeaParser(Context context) {
		this.context = context;
		nmeaParser = new NmeaParser(context.getResources());
		nmeaFileLog = new File(context.getExternalFilesDir(null), NMEA_LOG_FILE);
	}
	
	/**
	 * Clears the stored records, so the next snapshot falls back to its zero defaults and the
	 * caller's state until new sentences arrive.
	 */
	protected void resetNmea(){
		gga = null;
		gsa = null;
		gsv = null;
		vtg = null;
	}
	
	/**
	 * Hook called for every newly stored GGA while nmeaSync is held; it does nothing by default.
	 */
	protected void onGGA(GGA gga){
		
	}
	
	
	/**
	 * Returns false when a line is rejected: after the stop, without a leading "$", or when the
	 * parser refuses it. Lines that are parsed or written to the log return true.
	 */
	protected boolean parseNmeaSentence(String nmeaSentence){
		String trimmedNmeaLine = nmeaSentence.trim();
		if(stopGpsComponent) return false;
		if(!trimmedNmeaLine.startsWith("$")) return false;

		if(!saveToFile) {
			try {
				if (!nmeaParser.parseSentence(trimmedNmeaLine)) {
					return false;
				}
				// Copies the parser's records under the lock so that a snapshot never sees a
				// half-updated set. A null getter result keeps the earlier record.
				synchronized (nmeaSync) {
					if (nmeaParser.getGga() != null) {
						gga = nmeaParser.getGga();
						onGGA(gga);
					}
					if (nmeaParser.getGsa() != null) {
						gsa = nmeaParser.getGsa();
					}
					if (nmeaParser.getGsv() != null) {
						gsv = nmeaParser.getGsv();
					}
					if (nmeaParser.getVtg() != null) {
						vtg = nmeaParser.getVtg();
					}
				}
			} catch (Exception e) {
				// The first exception writes a fresh header and then appends the untrimmed failing
				// sentence; all later lines skip parsing and go straight to the file.
				prepareNmeaFile(e);
				saveToFile = true;
				appendNmeaSentence(nmeaSentence);
				sentenceCounter--;
			}
		} else{
			appendNmeaSentence(nmeaSentence);
			sentenceCounter--;
		}
		
		// Example: the failing line takes the counter to 59 and 59 more lines take it to 0, which
		// sets the stop flag.
		if(saveToFile && sentenceCounter <= 0) {
			stopGpsComponent = true;
			return true;
		}
		
		return true;
	}
	
	/**
	 * Replaces any earlier log with a header of tab, date, app info, device info, the stack trace
	 * and a separator. IO errors are printed, not thrown, so parsing continues into logging mode.
	 */
	private void prepareNmeaFile(Exception e){
		if(nmeaFileLog.isFile() && nmeaFileLog.exists()) {
			nmeaFileLog.delete();
		}
		if(!nmeaFileLog.getParentFile().exists()){
			nmeaFileLog.getParentFile().mkdirs();
		}
		
		FileWriter nmeaFileWriter = null;
		StringWriter stackTrace  = null;
		try {
			stackTrace  = new StringWriter();
			nmeaFileWriter = new FileWriter(nmeaFileLog, false);
			nmeaFileWriter.write(TAB_SIGN);
			nmeaFileWriter.write("Date: ");
			nmeaFileWriter.write(getNowDateTime(LOG_DATE_TIME_FORMAT));
			nmeaFileWriter.write(NEW_LINE);
			nmeaFileWriter.write(DeviceInfoHelper.prepareAppInfo(context));
			nmeaFileWriter.write(NEW_LINE);
			nmeaFileWriter.write(NEW_LINE);
			nmeaFileWriter.write(DeviceInfoHelper.prepareDeviceInfo(context));
			nmeaFileWriter.write(NEW_LINE);
			nmeaFileWriter.write(NEW_LINE);
			nmeaFileWriter.write(NEW_LINE);
			e.printStackTrace(new PrintWriter(stackTrace));
			nmeaFileWriter.write(stackTrace.toString());
			nmeaFileWriter.write(NEW_LINE);
			nmeaFileWriter.write(NEW_LINE);
			nmeaFileWriter.write(NMEA_LOG_SEPARATOR);
			nmeaFileWriter.write(NEW_LINE);
        } catch (IOException e1) {
            e1.printStackTrace();
		} finally {
			if (nmeaFileWriter != null) {
				try {
					nmeaFileWriter.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if(stackTrace != null){
				try {
					stackTrace.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}				
			}
		}
	}
	
	private static final String TAB_SIGN = "\t";
	private static final String LOG_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String NEW_LINE = "\n";
	private static final String NMEA_LOG_SEPARATOR = "=== NMEA LOG ===";
	
	/**
	 * Opens the file in append mode on each call; if writing fails the sentence is only printed as
	 * an error and is lost.
	 */
	private void appendNmeaSentence(String sentence){
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(nmeaFileLog, true);
			fileWriter.write(sentence);
			fileWriter.write(NEW_LINE);
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getNowDateTime(String dateTimeFormat) {
        // A fixed English locale keeps the timestamp format independent of the device's language.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
        return simpleDateFormat.format(new Date());
	}

	/**
	 * The returned state starts as the caller's newState and may be replaced first from GSA, then
	 * from GGA. Accuracy is taken, from highest priority down, from GST RMS, GSA PDOP, GGA HDOP,
	 * or left invalid.
	 */
	protected GpsPacketData createPacketDataFromNmea(GpsComponentState newState){
        double longitude = 0;
        double latitude = 0;
		double altitude = 0;
		double dgpsAge = 0;
		GpsAccuracy accuracy = NmeaAccuracy.INVALID_ACCURACY;
		Float speed = null;
		Float bearing = null;
		long updateTime = 0;
		ArrayList<Satellite> deviceSats = new ArrayList<Satellite>();
		
		// After the stop, this returns an NMEA_ERROR packet with zero coordinates, null speed and
		// bearing, and no satellites.
		if(stopGpsComponent) {
			return new GpsPacketData(new GpsComponentState(GpsComponentStateType.NMEA_ERROR, "error"), longitude, latitude,
					altitude, accuracy, speed, bearing, deviceSats, updateTime, dgpsAge);
		}
        synchronized (nmeaSync) {
			if (gsa != null) {
				// The fix type character becomes its digit, for example '3' becomes 3.
				int fixType = Character.getNumericValue(gsa.getFixType());
				if (fixType == NmeaFixTypes.NO_FIX.id) {
					newState = new GpsComponentState(GpsComponentStateType.SEARCHING, NmeaFixTypes.NO_FIX.toString());
				} else {
					newState = new GpsComponentState(GpsComponentStateType.FIX, NmeaFixTypes.valueOf(Character.getNumericValue(gsa.getFixType())).toString());
				}
				accuracy = new NmeaAccuracy(gsa.getPdop());
			}

			if (gga != null) {
				longitude = NmeaHelper.coordNmeaToDouble(gga.getLon());
				latitude = NmeaHelper.coordNmeaToDouble(gga.getLat());
				altitude = gga.getAlt();
				updateTime = gga.getUpdateTime();

				NmeaFixQuality fixQuality = NmeaFixQuality.fromValue(gga.getFixQuality());
				// A valid GGA fix quality overrides the GSA-derived state; an INVALID one leaves
				// that state as it was.
				if (!NmeaFixQuality.INVALID.equals(fixQuality)) {
					newState = new GpsComponentState(GpsComponentStateType.FIX, fixQuality.name());
				}
				if (NmeaFixQuality.isDGPS(fixQuality)) {
					dgpsAge = gga.dgpsAge;
				}
				// HDOP is used only when no usable PDOP was set, for example when no GSA is stored
				// yet.
				if (accuracy.isInvalid()) {
					accuracy = new HDOPAccuracy(gga.hdop);
				}

			}
            // GST comes straight from the parser, so resetNmea does not clear it. Without a GGA,
            // RMS accuracy gets an HDOP of 0.
            GST gst = nmeaParser.getGST();
			if (gst != null) {
				final double hdop = (gga == null) ? 0 : gga.hdop;
				accuracy = new RMSAccuracy(gst, hdop);
			}
            if (vtg != null) {
                speed = (float)vtg.getSpeedKm();
				// The magnetic heading is used unless it is exactly 0, in which case the true
				// bearing is used.
				bearing = (float)((vtg.getMagn() == 0) ? vtg.getBearing(): vtg.getMagn());
            }
            if (gsv != null) {
                synchronized (nmeaParser) {
                    for (GSV aGsv : gsv) {
                        // With a GSA stored, a satellite counts as fixed by NmeaHelper's check
                        // against it; without one, it counts as fixed when its SNR is above zero.
                        Satellite gpsSatellite = new Satellite(aGsv, (gsa != null) ? NmeaHelper.isSatFixed(aGsv, gsa) : aGsv.snr>0);
                        deviceSats.add(gpsSatellite);
                    }
                }
            }
		}
        return new GpsPacketData(newState, longitude, latitude, altitude, accuracy, speed, bearing, deviceSats, updateTime, dgpsAge);
    }

    private void nmeaLog(String s){
        FileWriter f = null;
        try {
            f = new FileWriter(new File(Environment.getExternalStorageDirectory(), "nmea.txt"), true);
            f.write(s);
            f.flush();
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
