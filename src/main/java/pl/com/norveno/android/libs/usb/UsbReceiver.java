package pl.com.norveno.android.libs.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.physicaloid.lib.Physicaloid;
import com.physicaloid.lib.usb.driver.uart.UartConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import pl.com.norveno.android.libs.gps.data.Satellite;
import pl.com.norveno.android.libs.gps.nmea.NmeaFixTypes;
import pl.com.norveno.android.libs.rtk.Position;

/**
 * Wrapper class for UsbReader and physical usb port communication setup
 * 
 */
public class UsbReceiver {
    
	/*
	 * reader object
	 */
	private UsbReader _reader;
	
	/*
	 * usb manager
	 */
	private UsbManager mUsbManager = null;
	
	/*
	 * usb port data
	 */
	private UsbDeviceConnection _usbConnection = null;
	private UsbEndpoint _outEndpoint = null;
	
	/*
	 * Physicaloid
	 */
	private Physicaloid _physicaloid = null;
	
	/*
	 * boolean if data is written to socket
	 */
	private boolean _writeToSocket;
	
	/*
	 * Connected device
	 */
	private SupportedDevices _connectedDevice;
	
	/*
	 * output to file
	 */
	private boolean _debugToFile;
	/*
	 * Context
	 */
	private Context _context;
	
	public UsbReceiver(Context context, SupportedDevices connectedDevice, boolean outputToFile){
		_physicaloid = new Physicaloid(context);
    	// Always true, so every UsbReader started here forwards raw bytes to the socket. The NMEA
    	// getters below then only return their defaults.
    	_writeToSocket = true;
		_connectedDevice = connectedDevice;
		_context = context;
		_debugToFile = outputToFile;
		try{
			mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		}
		catch(Exception ex){
			if(ex != null){
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * This method is used to start receiver. Have to be called before Start
	 * reading data from usb.
	 * @return
	 */
	public boolean Start(){
		if(_connectedDevice == null){
			return false;
		}
		else{
			/*
			 * if reader is running stop it
			 */
			Stop();
			/*
			 * get device and check permisions
			 */
			UsbDevice usbDevice = GetDevice();
			if(usbDevice == null){
				return false;
			}
			else if(!mUsbManager.hasPermission(usbDevice)){
				return false;
			}
			else if(_connectedDevice.UsePhysicaloid()){
				boolean ret = false;
				// Uses 8 data bits, with baud rate and parity taken from the device description.
				// The config is applied whether or not open succeeded, and Start returns false if
				// open failed. The reader starts only when open succeeds.
				UartConfig uartConfig = new UartConfig(_connectedDevice.BaudRate(), 8, 0, _connectedDevice.Parity(true), true, true);
				ret = _physicaloid.open();
				_physicaloid.setConfig(uartConfig);
				if(ret){
					_reader = new UsbReader(_context, _physicaloid, _writeToSocket, _debugToFile);
					// The start commands go out after a 200 ms pause and before the reader thread
					// starts, so they are sent before any reading begins.
					SendStartCommands();
					_reader.start();
				}
				else{
					return false;
				}
			}
			else{
				/*
				 * open device
				 */
				UsbDeviceConnection usbConnection = mUsbManager.openDevice(usbDevice);
				/*
				 * if we coudn't open device return false
				 */
				if(usbConnection == null){
					return false;
				}
				/*
				 * get device interface
				 */
				UsbEndpoint mBulkInEndpoint = null;
				UsbEndpoint mBulkOutEndpoint = null; 
				// With more than one interface the second one is used, otherwise the first.
				UsbInterface usbInterface = usbDevice.getInterface(usbDevice.getInterfaceCount() > 1 ? 1 : 0);
				for (int epNum = 0; epNum < usbInterface.getEndpointCount(); ++epNum) {
					UsbEndpoint endpoint = usbInterface.getEndpoint(epNum);
					switch (endpoint.getType()) {
					case UsbConstants.USB_ENDPOINT_XFER_BULK:
						if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
							mBulkInEndpoint = endpoint;
						} else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
							mBulkOutEndpoint = endpoint;
						}
						break;
					}
				}
				/*
				 * Check if we have in/out interface
				 */
				if (mBulkInEndpoint == null || mBulkOutEndpoint == null) {
					usbConnection.close();
					return false;
				}
				/*
				 * claim interface
				 */
				if (!usbConnection.claimInterface(usbInterface, true)){
					usbConnection.close();
					return false;
				}
				// Stop closes the connection through the field set below.
				_reader = new UsbReader(_context, usbConnection, mBulkInEndpoint, mBulkOutEndpoint, _writeToSocket, _debugToFile);
				_usbConnection = usbConnection;
				_outEndpoint = mBulkOutEndpoint;
				_reader.start();
			}
			return true;
		}
	}
	
	private void SetLineCoding(){
		if(_usbConnection != null){
			// line coding: 115200 baud, 1 stop bit, no parity, 8 data bits
			_usbConnection.controlTransfer(0x21, 34, 0, 0, null, 0, 0);
			byte[] baudByte = { (byte) (0x1c200 & 0xff), (byte) ((0x1c200 >> 8) & 0xff),(byte) ((0x1c200 >> 16) & 0xff), (byte) ((0x1c200 >> 24) & 0xff) }; 
			_usbConnection.controlTransfer(0x21, 32, 0, 0,new byte[] { baudByte[0], baudByte[1], baudByte[2], baudByte[3], 0x00,(byte) 0, (byte) 8 }, 7, 100);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Call if there is some commands to send after open usb connection
	 */
	private void SendStartCommands(){
		try {
			Thread.sleep(200);
		} 
		catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(_physicaloid != null && _connectedDevice != null){
			byte[] startCommands = _connectedDevice.GetStartCmd();
			if(startCommands.length > 0){
				_physicaloid.write(startCommands, startCommands.length);
			}
		}
	}
	
	/**
	 * Use to stop reader
	 */
	public void Stop(){
		// Does nothing when no device description was given.
		if(_connectedDevice != null){
			/*
			 * close physicaloid connection
			 */
			if(_connectedDevice.UsePhysicaloid()){
				// Closed for any Physicaloid device, even if open never succeeded.
				_physicaloid.close();
			}
			/*
			 * stop reader
			 */
			if(_reader != null){
				// The flag is cleared before the connection is closed and the thread interrupted.
				// The loop then ends rather than reading again on a closed connection.
				_reader.StopReadingAsync();
			}
			/*
			 * close usb connection
			 */
			if(_usbConnection != null){
				_usbConnection.close();
			}
			/*
			 * stop reader thread
			 */
			if(_reader != null){
				_reader.interrupt();
			}
			_usbConnection = null;
			_outEndpoint = null;
		}
	}
	
	/**
	 * Write to opened usb connection. Contrary to de serial reading
	 * this method dont parse data just send to connected device. 
	 * @param buffer
	 */
	public void Write(byte[] buffer, int lenght){
		// Only the direct USB path sets these fields, so writes are ignored for Physicaloid
		// devices. The timeout is 1000 ms and the transfer result is not checked.
		if(_usbConnection != null && _outEndpoint  != null){
			_usbConnection.bulkTransfer(_outEndpoint, buffer, lenght, 1000);
		}
	}
	
	/**
	 * Get device from connected usb devices by pid and vid
	 * @return
	 */
	private UsbDevice GetDevice(){
		if(_connectedDevice == null){
			return null;
		}
		else{
			HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		    if (deviceList == null || deviceList.size() == 0){
		      return null;
		    }
		    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		    while (deviceIterator.hasNext()){
		       UsbDevice device = deviceIterator.next();
		       int vendorId = device.getVendorId();
		       int productId = device.getProductId();
		       // Returns the first match by VID and PID. With two identical devices either may be
		       // picked, since HashMap order is unspecified.
		       if(vendorId == _connectedDevice.VID() && productId == _connectedDevice.PID()) {
		    	   return device;
		       }
		    }
		    return null;
		}
	}
	
	/**
	 * Get bearing from connected GPS device. Read bearing from reader.
	 * @return - bearing, 0 if reader isn't created
	 */
	public double GetBearing() {
		return _reader != null ? _reader.GetBearing() : 0;
	}
	
	/**
	 * Get speed from connected GPS device. Read speed from reader.
	 * @return - speed, 0 if reader isn't created
	 */
	public double GetSpped() {
		return _reader != null ? _reader.GetSpeed() : 0;
	}
	
	/**
	 * Get PDOP from connected GPS device. Read pdop from reader.
	 * @return - pdop, 0 if reader isn't created
	 */
	public double GetPDOP() {
		return _reader != null ? _reader.GetPDOP() : 0;
	}
	
	/**
	 * Get satelites from connected GPS device. Read satelites from reader.
	 * @return - satelites, empty list if reader isn't created
	 */
	public ArrayList<Satellite> GetSatelites() {
		return _reader != null ? _reader.GetSatelites() : new ArrayList<Satellite>();
	}
	
	/**
	 * Get time of last location data from received from connected GPS device. Read location time from reader.
	 * @return - location time, 0 if reader isn't created
	 */
	public long GetLocationTime() {
		return _reader != null ? _reader.GetLocationTime() : 0;
	}
	
	/**
	 * Get Altitude from connected GPS device. Read altitude from reader.
	 * @return - altitude, 0 if reader isn't created
	 */
	public double GetAltitude() {
		return _reader != null ? _reader.GetAltitude() : 0;
	}
	
	/**
	 * Get position from connected GPS device. Read position from reader.
	 * @return - position, (0, 0) if reader isn't created
	 */
	public Position GetPosition() {
		return _reader != null ? _reader.GetPosition() : new Position(0, 0);
	}
	
	/**
	 * Get quality of connected GPS device. Read quality from reader.
	 * @return - no fix if reader isn't created
	 */
	public NmeaFixTypes GetFixQuality(){
		// Returns NO_FIX here, while a reader without a valid GSA returns INVALID.
		return _reader != null ? _reader.GetFixQuality() : NmeaFixTypes.NO_FIX;
	}
	
	/**
	 * @return true if reader is running, false otherwise
	 */
	public boolean IsRunning(){
		boolean readerState = false;
		if(_reader != null){
			Thread.State state = _reader.getState();
			// Only RUNNABLE counts, so a reader that is not started, waiting or terminated reports
			// false.
			if(state.compareTo(Thread.State.RUNNABLE) == 0){
				readerState = true;
			}
		}
		return readerState;
	}
}
