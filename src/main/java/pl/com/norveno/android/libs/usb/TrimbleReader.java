/*
 * Reads raw NMEA output from a DirectGps device on its own thread and either forwards the bytes to
 * a local TCP socket or splits them into sentences for NmeaParser, optionally copying every chunk
 * to a debug file. Start must run first: it opens the device and starts the thread, and run does
 * nothing if the device is null. The getters read whatever GGA, GSA, GSV or VTG sentence the
 * parser last kept, so they are called from other threads while the reader fills the parser. Stop
 * clears the loop flag and closes the device, and the reader's finally block releases the socket,
 * the file and the device.
 */
package pl.com.norveno.android.libs.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;

import com.trimble.mcs.gps.DirectGps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;

import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.nmea.GSA;
import pl.com.norveno.android.libs.gps.nmea.GSV;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixTypes;
import pl.com.norveno.android.libs.gps.nmea.NmeaParser;
import pl.com.norveno.android.libs.gps.nmea.VTG;
import pl.com.norveno.android.libs.rtk.Position;

@SuppressWarnings("deprecation")
public class TrimbleReader extends Thread implements LocationListener{
	
	/**
	 * Loop flag for the reader thread; it is set by the constructor and Start, and cleared by
	 * StopReadingAsync from any thread.
	 */
	private boolean _isRunning;
	private Context _context;
	private NmeaParser _nmeaParser;
	private boolean _writeToSocket;
	/**
	 * Text received but not yet cut into sentences; it keeps a partial sentence across reads.
	 */
	private String _usbRawData;
	private boolean _debugToFile;
	
	/**
	 * Created by Start; closed and set to null when the read loop ends.
	 */
	private DirectGps _directGps;
	
	/**
	 * Does not open the device or start the thread; Start does both.
	 */
	public TrimbleReader(Context context, boolean debugToFile ) {
		super();
		_context = context;
		_isRunning = true;
		_nmeaParser = new NmeaParser(_context.getResources());
		_writeToSocket = true;
		_usbRawData = "";
		_debugToFile =  debugToFile;
	}
	
	/**
	 * Asks the location service for GPS updates every 500 ms or 1 m through a broadcast
	 * PendingIntent, then writes two fixed byte sequences to the device.
	 */
	private void WakeUpGps(){
		if (_context!=null){
			Intent intent = new Intent("KEY_LOCATION_CHANGED");
			PendingIntent pending = PendingIntent.getBroadcast(_context, 0, intent, 0);

			LocationManager locManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 1, pending);
			
			byte[] data1 = {(byte)0xB5, (byte)0x62, (byte)0x06, (byte)0x01,
							(byte)0x03, (byte)0x00, (byte)0x02, (byte)0x10,
							(byte)0x01, (byte)0x1D, (byte)0x66					
			};
			byte[] data2 = {(byte)0xB5,(byte) 0x62, (byte)0x06, (byte)0x01,
							(byte)0x03, (byte)0x00, (byte)0x02, (byte)0x11,
							(byte)0x01, (byte)0x1E, (byte)0x68
			};
			// Each failure is only logged, so the reader goes on even if the writes fail; the
			// second write is made only if the first succeeds.
			try {
				_directGps.write(data1, 0, data1.length);
				
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				_directGps.write(data2, 0, data2.length);
				
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Waits one second before touching the device; during this sleep IsRunning reports true
	 * because the thread is TIMED_WAITING.
	 */
	@Override
	public void run() {
		try {
			sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (_directGps!=null){			
			RunDirectConnection();
		}
	}
	
	/**
	 * Sets up the outputs, loops on blocking reads until the flag clears or a read throws, and
	 * then releases everything in the finally block.
	 */
	private void RunDirectConnection(){

		if (_directGps!=null){
			
			WakeUpGps();
			
			Socket socket = null;
			OutputStream socketOutputStream = null; 
			FileOutputStream fOut = null;
			
            try {
	            
				// At most 4096 bytes are taken per read.
				int length = 4096;
				byte buffer[] = new byte[length];
				
				if (_writeToSocket){
					socket = new Socket(); 
					// Built from the port alone, so the socket connects as a client to port 5617
					// on the wildcard address; if the connect fails, the outer catch skips the
					// loop.
					InetSocketAddress inetSocketAddress = new  InetSocketAddress(5617);
					socket.setReuseAddress(true);
					socket.connect(inetSocketAddress);
					socketOutputStream = socket.getOutputStream();					
				}
				
				if (_debugToFile){
		            // The file name comes from the current calendar fields, joined without
		            // separators.
		            File root = Environment.getExternalStorageDirectory();
		            Calendar today = Calendar.getInstance();
		            int tyear    = today.get(Calendar.YEAR);
		            int tmonth    = today.get(Calendar.MONTH);
		            int tday    = today.get(Calendar.DAY_OF_MONTH);
		            int thour     = today.get(Calendar.HOUR);
		            int tminute = today.get(Calendar.MINUTE);
		            int tsecond = today.get(Calendar.SECOND);
		            String fileName = String.format("GpsDebug_%d%d%d%d%d%d.txt", tyear, tmonth, tday, thour, tminute, tsecond);
		            File gpxfile = new File(root, fileName);
		            if (!gpxfile.exists()){
		            	gpxfile.createNewFile();
		            }
		            fOut = new FileOutputStream(gpxfile);
				}
				
				while (_isRunning) {
					// A failed read is logged and ends the loop, as does clearing _isRunning.
					try {

						int readLine = _directGps.read(buffer, 0, length);

						// A read of zero or a negative count is ignored, and the loop reads again.
						if (readLine > 0) {
							if (_writeToSocket) {
								socketOutputStream.write(buffer, 0, readLine);
							} else {
								// Uses the platform default charset; a sentence split across two
								// reads is completed on a later read.
								String data = new String(buffer, 0, readLine);
								_usbRawData = _usbRawData.concat(data);
								TryParseRawData();
							}

							if (_debugToFile) {
								fOut.write(buffer, 0, readLine);
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}
            } catch (Exception e) {
            	e.printStackTrace();
			}finally{
				// Each close has its own catch, so a failure in one still lets the socket and the
				// device be released.
				if (fOut!=null){
					try {
						fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (socketOutputStream !=null){
					try {
						socketOutputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (socket!=null){
					try {
						socket.shutdownInput();
					} catch (Exception e){
						e.printStackTrace();
					}
					try {
						socket.shutdownOutput();
					} catch (Exception e){
						e.printStackTrace();
					}
			        try {
						socket.close();
					} catch (Exception e){
						e.printStackTrace();
					}
				}
				
				// Setting the field to null keeps Stop from closing the device a second time.
				try {
					if (_directGps!=null){
						_directGps.close();
					}
					_directGps = null;
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Maps the GSA fix character to a digit, e.g. '3' gives 3; a non-digit gives -1, which stays
	 * INVALID.
	 */
	public NmeaFixTypes GetFixQuality(){
		NmeaFixTypes fixType = NmeaFixTypes.INVALID;
		GSA gsa = _nmeaParser.getGsa();
		if (gsa!=null){
			int gsaFix = Character.getNumericValue(gsa.getFixType());
			if (gsaFix>=0 && gsaFix<=3){
				fixType = NmeaFixTypes.valueOf(gsaFix);
			}
		}
		return fixType;
	}
	/**
	 * Returns 0 until the parser holds a VTG sentence.
	 */
	public double GetBearing(){
		double bearing = 0;
		VTG vtg = _nmeaParser.getVtg();
		if (vtg!=null){
			bearing = vtg.getBearing();
		}
		return bearing;
	}
	/**
	 * Speed in km/h from VTG, or 0 if none has been parsed.
	 */
	public double GetSpeed(){
		double speed = 0;
		VTG vtg = _nmeaParser.getVtg();
		if (vtg!=null){
			speed = vtg.getSpeedKm();
		}
		return speed;
	}
	/**
	 * Returns 0 until a GSA sentence has been parsed.
	 */
	public double GetPDOP(){
		double pdop = 0;
		GSA gsa = _nmeaParser.getGsa();
		if (gsa!=null){
			pdop = gsa.getPdop();
		}
		return pdop;
	}
	/**
	 * Builds one Satellite per stored GSV entry; without a GSA, none is marked as used in the fix.
	 */
	public ArrayList<Satellite> GetSatelites(){
		GSV[] gsvTab = _nmeaParser.getGsv();
		GSA gsa = _nmeaParser.getGsa();
		ArrayList<Satellite> deviceSats = new ArrayList<Satellite>();
		if (gsvTab!=null){
			for (int i=0; i < gsvTab.length; i++) {
				Satellite gpsSatellite = new Satellite(gsvTab[i], (gsa != null) ? NmeaHelper.isSatFixed(gsvTab[i], gsa) : false);
				deviceSats.add(gpsSatellite);
			}
		}
		return deviceSats;
	}

	/**
	 * Turns ddmm.mmmm into decimal degrees: 5213.5 gives deg 52 and 13.5/60 = 0.225, so 52.225;
	 * for -5213.5 both parts are negative, giving -52.225.
	 */
	private double Gps2Wgs(double gpscoord) {
		int deg = (int)(gpscoord/100);
		double min = gpscoord - (deg * 100);
		min /= 60;
		return deg + min;
	}
	/**
	 * Returns 0 when no GGA sentence has been parsed.
	 */
	public long  GetLocationTime(){
		long time = 0;
		GGA gga = _nmeaParser.getGga();
		if (gga!=null){
			time = gga.getUpdateTime();
		}
		return time;
	}
	/**
	 * Returns 0 when no GGA sentence has been parsed.
	 */
	public double GetAltitude(){
		double alt = 0;
		GGA gga = _nmeaParser.getGga();
		if (gga!=null){
			alt = gga.getAlt();
		}
		return alt;
	}	
	/**
	 * Returns (0, 0) when no GGA sentence exists; Position takes longitude first.
	 */
	public Position GetPosition(){
		Position position;
		GGA gga = _nmeaParser.getGga();
		if (gga==null){
			position = new Position(0, 0);
		}else{
			double lon = gga.getLon(); // GPS coordinates, flat format (ddmm.mmmm)
			double lat = gga.getLat(); // GPS coordinates, flat format (ddmm.mmmm)
			lon = Gps2Wgs(lon);		// de-facto WGS coordinates, flat format (dd.dddddd)
			lat = Gps2Wgs(lat);
			position = new Position(lon, lat);
		}
		return position;
	}
	
	/**
	 * Cuts every complete sentence off the front of the buffer and parses it, stopping when no '*'
	 * with its checksum and one more character is left.
	 */
	private void TryParseRawData(){
		int startIndex = -1;
		int endIndex = -1;
		
		while(true){
			startIndex =  _usbRawData.indexOf("*");
			// For "...*4F\r\n" endIndex points at '\r'; the sentence ends with "4F" and the buffer
			// resumes after '\r', at '\n'.
			endIndex = startIndex + 3;
			
			if (startIndex>=0){
				if (endIndex< _usbRawData.length()){
					String dataToParse = _usbRawData.substring(0,endIndex);
					_usbRawData = _usbRawData.substring(endIndex+1);				
					
					// Drops anything before the last '$', so noise ahead of a sentence is skipped;
					// a chunk with no '$' has already been removed from the buffer, and parsing
					// stops.
					startIndex = dataToParse.lastIndexOf("$");
					if (startIndex>=0){
						if (startIndex<dataToParse.length()){
							dataToParse = dataToParse.substring(startIndex);						
							if (dataToParse.startsWith("$GPGSV,") && dataToParse.length()>=10){
								String msgNumber = dataToParse.substring(9, 10);
							}
							_nmeaParser.parseSentence(dataToParse);
						}else{
							break;
						}
					}else{
						break;
					}				
				}else{
					break;
				}
			}else{
				break;
			}
		}
	}

	/**
	 * Only clears the flag; the loop ends after its current read returns.
	 */
	public void StopReadingAsync(){
		_isRunning = false;
	}
	/**
	 * Also closes the device from the calling thread; if the pending read then throws, the loop's
	 * catch ends it.
	 */
	public void Stop(){
		StopReadingAsync();

		try {
			if (_directGps!=null){
				_directGps.close();
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns false if the device cannot be opened or is not open; a Thread can be started only
	 * once, so a second Start on this object throws.
	 */
	public boolean Start(boolean debugToFile){
		boolean started = false;
		_debugToFile =  debugToFile;

		try {
			_directGps =  new DirectGps();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		_writeToSocket = true;
		
		if (_directGps!=null){
			if (_directGps.isOpen()){
				_isRunning = true;
				start();
				
				try {
					// Thread.sleep is static, so this pauses the caller, giving the reader time to
					// enter its first sleep before the check.
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				started = IsRunning();
			}
		}
		return started;
	}
	/**
	 * True only while the flag is set and the thread is RUNNABLE or TIMED_WAITING; before start
	 * the thread is NEW and this returns false.
	 */
	public boolean IsRunning(){
		boolean isRunning = false;
		if (_isRunning){
			Thread.State state = this.getState();
			if (state.compareTo(Thread.State.RUNNABLE)==0 || state.compareTo(Thread.State.TIMED_WAITING)==0){
				isRunning = true;
			}
		}
		return isRunning;
	}

	/**
	 * The listener methods do nothing; the location request in WakeUpGps uses a PendingIntent, not
	 * this listener.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
