/*
 * Runs a background thread that reads bytes from a USB GPS receiver, either through a raw bulk IN
 * endpoint or through a Physicaloid serial link. Each chunk is either forwarded unparsed to a TCP
 * socket on port 5617, or appended to a text buffer that TryParseRawData splits into NMEA
 * sentences for the parser. When file output is on, every chunk is also copied to a timestamped
 * file on external storage. The getters read the parser's latest GGA, GSA, GSV and VTG results and
 * return zero or empty defaults when that sentence type has not been parsed yet. The read loop
 * runs until StopReadingAsync clears the running flag.
 */
package pl.com.norveno.android.libs.usb;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Environment;
import android.util.Log;

import com.physicaloid.lib.Physicaloid;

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

/**
 * Klasa do odbierania parsowania danych NMEA
 * 
 */
public class UsbReader extends Thread {

	private static final String TAG = UsbReader.class.getSimpleName();
	/*
	 * reader state
	 */
	private boolean _isRunning;
	
	/*
	 * usb port data
	 */
	private UsbEndpoint _inEndpoint;
	/**
	 * Set only by the first constructor, and run uses it only when no Physicaloid was given.
	 */
	private UsbDeviceConnection _usbConnection;
	
	/*
	 * physicaloid
	 */
	private Physicaloid _physicaloid;
	
	/*
	 * NMEA string parser
	 */
	private NmeaParser _nmeaParser;
	
	/*
	 * boolean if data is written to socket
	 */
	private boolean _writeToSocket;
	
	/*
	 * raw usb data, used for parse nmea data
	 */
	private String _usbRawData;
	
	/*
	 * write raw data to file
	 */
	private boolean _debugToFile;
	
	/**
	 * Konstruktor for uing with linix serial
	 * @param context
	 * @param usbConnection
	 * @param inEndpoint
	 * @param outEndpoint
	 * @param writeToSocket
	 * @param outputToFile
	 */
	public UsbReader(Context context, UsbDeviceConnection usbConnection, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint, boolean writeToSocket, boolean outputToFile){
		_usbConnection = usbConnection;
		_inEndpoint = inEndpoint;
		_isRunning = true;
		_nmeaParser = new NmeaParser(context.getResources());
		_writeToSocket = writeToSocket;
		_usbRawData = "";
		_debugToFile = outputToFile;
	}
	
	/**
	 * Konstruktor for using with physicaloid
	 * 
	 * @param context
	 *            - Context
	 * @param physicaloid
	 *            - Physicaloid
	 */
	public UsbReader(Context context, Physicaloid physicaloid, boolean writeToSocket, boolean outputToFile){
		_isRunning = true;
		_nmeaParser = new NmeaParser(context.getResources());
		_usbRawData = "";
		_physicaloid = physicaloid;
		_writeToSocket = writeToSocket;
		_debugToFile = outputToFile;
	}
	
	@Override
	public void run() {
		// Physicaloid takes precedence over the raw connection; if neither was given, run returns
		// at once and the thread ends.
		if(_physicaloid != null){
			RunPhysicaloid();
		}
		else if(_usbConnection != null){
			RunUsbConnection();
		}
	}
	
	/**
	 * Main working method
	 */
	private void RunUsbConnection(){
		if(_usbConnection != null){
			Socket socket = null;
			OutputStream os = null;
			FileOutputStream fOut = null;
			try{
				_isRunning = true;
				final int bufferSize = 4096;
				final byte[] readBytes = new byte[bufferSize];
				// The bulkTransfer timeout is in milliseconds, so one read blocks for at most
				// about 4 seconds, which bounds how late the loop notices a cleared running flag.
				final int waitTime = 4096; 
				Calendar c;
				int year;
				int month;
				int day;
				int hour;
				int minute;
				int second;
				int result;
				String receivedString;
				if(_writeToSocket){
					socket = new Socket();
					InetSocketAddress address = new InetSocketAddress(5617);
					
					socket.setReuseAddress(true);
					// If the connect throws, control jumps to the outer catch, so the read loop
					// never runs and the finally block closes the socket.
					socket.connect(address);
					os = socket.getOutputStream();
				}
				if(_debugToFile){
					File root = Environment.getExternalStorageDirectory();
					c = Calendar.getInstance();
					year = c.get(Calendar.YEAR);
					month = c.get(Calendar.MONTH);
					day = c.get(Calendar.DATE);
					hour = c.get(Calendar.HOUR);
					minute = c.get(Calendar.MINUTE);
					second = c.get(Calendar.SECOND);
					// Calendar.MONTH is zero-based, HOUR is on the 12-hour clock, and the fields
					// are not zero-padded, so month 0, day 5, hour 3, minute 7, second 9 give the
					// digits 05379 after the year.
					String gpsFileName = String.format("GpsDebug_%d%d%d%d%d%d.txt", year, month, day, hour, minute, second);
					File myFile = new File(root, gpsFileName);
					if (!myFile.exists()){
						myFile.createNewFile();
					}
					// FileOutputStream creates the file if needed and truncates it if it exists,
					// so each run starts with an empty debug file.
					fOut = new FileOutputStream(myFile);
				}
				while(_isRunning){
					/* 
					 * read data from serial
					 */
					try{
						// Only a positive result means data arrived; a timeout or error gives zero
						// or a negative value, and the loop simply reads again.
						result = _usbConnection.bulkTransfer(_inEndpoint, readBytes, bufferSize, waitTime);
						if(result > 0){
							// In socket mode nothing reaches the parser, so every getter keeps
							// returning its default value.
							if(_writeToSocket){
								/*
								 * write data to socket
								 */
								 os.write(readBytes, 0, result);
							}
							else{
								/*
								 * parse nmea data
								 */
								receivedString = new String(readBytes, 0, result);
								// A chunk can end in the middle of a sentence, so text accumulates
								// here and TryParseRawData leaves the unfinished tail in the
								// buffer for the next read.
								_usbRawData = _usbRawData.concat(receivedString);
								TryParseRawData();
							}
							if(_debugToFile){
						    	  fOut.write(readBytes, 0, result);
						    }
						}
					}
					catch (Exception ex) {
						// A failed read is only printed, and the loop keeps running until the flag
						// is cleared.
						ex.printStackTrace();
					}
				}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try {
				if(fOut != null){
					fOut.close();
	    		}
				if(os != null){
					os.close();
				}
				if(socket != null){
					socket.close();
				}
			} 
			catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		}
	}
	
	/**
	 * Working method using with Physicaloid
	 */
	private void RunPhysicaloid(){
		if(_physicaloid != null){
			Socket socket = null;
			OutputStream os = null;
			FileOutputStream fOut = null;
			String receivedString = null;
			int readedBytes = 0;
			try{
				int buggerSize = 4096;
				_isRunning = true;
				byte[] buffer = new byte[buggerSize];
				if(_writeToSocket){
					socket = new Socket();
					InetSocketAddress address = new InetSocketAddress(5617);
					
					socket.setReuseAddress(true);
					socket.connect(address);
					
					os = socket.getOutputStream();
				}
				if(_debugToFile){
					File root = Environment.getExternalStorageDirectory();
					Calendar c = Calendar.getInstance();
					
					int year = c.get(Calendar.YEAR);
					int month = c.get(Calendar.MONTH);
					int day = c.get(Calendar.DATE);
					int hour = c.get(Calendar.HOUR);
					int minute = c.get(Calendar.MINUTE);
					int second = c.get(Calendar.SECOND);
					
					String gpsFileName = String.format("GpsDebug_%d%d%d%d%d%d.txt", year, month, day, hour, minute, second);
					File myFile = new File(root, gpsFileName);
					// Unlike the raw USB path, a file with the same name is deleted and recreated
					// before it is opened.
					if (myFile.exists()){
						myFile.delete();
				    }
				    myFile.createNewFile();
				    fOut = new FileOutputStream(myFile);
				}
				while(_isRunning){
					 /* 
					  * read data from serial
					  */
					try{
						// Only a positive count is processed; any other return value leads
						// straight to the next read.
						readedBytes = _physicaloid.read(buffer, buggerSize);
						if(readedBytes > 0){
							if(_writeToSocket){
								/*
								 * write data to socket
								 */
								 os.write(buffer, 0, readedBytes);
							}
							else{
							    /*
								 * parse nmea data
								 */
								receivedString = new String(buffer, 0, readedBytes);
								_usbRawData = _usbRawData.concat(receivedString);
								TryParseRawData();
						    }
							if(_debugToFile){
								fOut.write(buffer, 0, readedBytes);
						    }
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
	    	}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				if(fOut != null){
					try {
						fOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			   	if(os!= null){
			   		try {
						os.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
			   	}
			   	// Each shutdown and the close have their own try, so a failure in one still lets
			   	// the later steps run.
			   	if(socket != null){
			   		try {
						socket.shutdownInput();
					} catch (Exception e) {
						e.printStackTrace();
					}
			   		try {
						socket.shutdownOutput();
					} catch (Exception e) {
						
						e.printStackTrace();
					}
			   		try {
						socket.close();
					} catch (Exception e) {
						
						e.printStackTrace();
					}
			   	}
			} 
		}
	}
	
	/**
	 * Get fix quality from GSA NMEA string
	 * @return
	 */
	public NmeaFixTypes GetFixQuality() {
		GSA gsa = _nmeaParser.getGsa();
		if(gsa != null){
			// getNumericValue turns '0' to '3' into 0 to 3 and gives -1 for a non-digit, which the
			// range check sends to INVALID; for example, '3' becomes valueOf(3).
			int code = Character.getNumericValue(gsa.getFixType());
			if(code >= 0 && code <= 3){
				return NmeaFixTypes.valueOf(code);
			}
		}
		return NmeaFixTypes.INVALID;
	}
	
	/**
	 * Get heading from VTG string
	 * @return
	 */
	public double GetBearing() {
		VTG vtg = _nmeaParser.getVtg();
		// With no VTG parsed yet this returns 0, the same value as a real reading of zero.
		return vtg == null ? 0 : vtg.getBearing();
	}
	
	/**
	 * Get speed from VTG string
	 * @return
	 */
	public double GetSpeed() {
		VTG vtg = _nmeaParser.getVtg();
		return vtg == null ? 0 : vtg.getSpeedKm();
	}
	
	/**
	 * Get PDOP from GSA string
	 * @return
	 */
	public double GetPDOP() {
		GSA gsa = _nmeaParser.getGsa();
		return gsa != null ? gsa.getPdop() : 0;
	}
	
	/**
	 * Get satelites from GSV string
	 * @return
	 */
	public ArrayList<Satellite> GetSatelites() {
		GSV[] gsvs = _nmeaParser.getGsv();
		GSA gsa = _nmeaParser.getGsa();
		ArrayList<Satellite> deviceSats = new ArrayList<Satellite>();
		if(gsvs != null){
			for(int i = 0; i < gsvs.length; i++){
				// One Satellite is built per GSV array element, and it is marked fixed only when a
				// GSA has also been parsed.
				Satellite gpsSatellite = new Satellite(gsvs[i], gsa != null ? NmeaHelper.isSatFixed(gsvs[i], gsa) : false);
				deviceSats.add(gpsSatellite);
			}
		}
		return deviceSats;
	}
	
	/**
	 * Get time of last location data from received from GGA string 
	 * @return
	 */
	public long GetLocationTime() {
		GGA gga = _nmeaParser.getGga();
		return gga != null ? gga.getUpdateTime() : 0;
	}
	
	/**
	 * Get Altitude from GGA string
	 * @return
	 */
	public double GetAltitude() {
		GGA gga = _nmeaParser.getGga();
		return gga != null ? gga.getAlt() : 0;
	}
	
	/**
	 * Get position from GGA string
	 * @return
	 */
	public Position GetPosition() {
		double longitude;
		double latitude;
		Position position;
		GGA gga = _nmeaParser.getGga();
		if(gga != null){
			longitude = gga.getLon();
			latitude = gga.getLat();
			// Latitude and longitude arrive in degrees-and-minutes form and are converted
			// separately before the Position is built.
			longitude = Gps2Wgs(longitude);
			latitude = Gps2Wgs(latitude);
			position = new Position(longitude, latitude);
		}
		else{
			position = new Position(0, 0);
		}
		return position;
	}
	
    /**
     * Convert coordinates to DecDeg
     * DDDMM.MMMM to DDD.ddddddd
     * @param coord coordinates to convert
     * @return DecDeg
     */
    private double Gps2Wgs(double coord) 
    {
        // For 5213.5 the degree is 52 and the minutes are 13.5, and 13.5 / 60 = 0.225 gives
        // 52.225. For -5213.5, the int cast truncates toward zero to -52 and the minutes become
        // -13.5, giving -52.225.
        int degree = (int) (coord/100);
        double minute = coord - degree * 100;
        minute /= 60;
        return degree + minute;
    }
    
    /** Parse raw usb data to nmea string. Call after every data read. Store
     * unfinished string inside _usbRawData to get next substring after next
     * metod call.
     */
    private void TryParseRawData(){
    	int endIndex;
    	int startIndex;
    	// A sentence is cut only when the '*' has at least three more characters after it. For
    	// "$GPVTG,..*4F\r\n" with '*' at index 20, indexes 0 to 22 are kept (up to the two
    	// checksum digits), index 23 is dropped, and "\n" carries over into the next sentence.
    	while((endIndex = _usbRawData.indexOf("*")) >= 0 && ( endIndex + 3) < _usbRawData.length()){
    		String receivedString = _usbRawData.substring(0, endIndex + 3);
    		_usbRawData = _usbRawData.substring(endIndex + 4);
    		// lastIndexOf skips any leftover newline or partial sentence before the last '$'. A
    		// segment without a '$' has already been removed from the buffer, so it is lost and
    		// parsing pauses until the next read.
    		if((startIndex = receivedString.lastIndexOf("$")) >= 0 && startIndex < receivedString.length()){
    			receivedString = receivedString.substring(startIndex);
    			_nmeaParser.parseSentence(receivedString);
    		}
    		else{
    			break;
    		}
    	}
    }
    
    /**
     * Stop reader before stop UsbManager
     */
    public void StopReadingAsync() {
		// The loop sees the cleared flag only after its current read returns, so the thread may
		// keep running for up to one read timeout.
		this._isRunning = false;		
	}
    
}
