package pl.com.norveno.android.libs.gps.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;

public class GPSService extends Service {
	private static final String TAG = GPSService.class.getSimpleName();
	private static final boolean DEBUG = false;

	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();
	private GpsReader gpsReader;

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
		stopReading();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding also stops reading and the service itself.
		stopReading();
		return super.onUnbind(intent);
	}

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		public GPSService getService() {
			// Return this instance of GPSService so clients can call public
			// methods
			return GPSService.this;
		}
	}

	/**
	 * Reports NOT_READING until startReading has been given a reader.
	 */
	public GpsReader.GpsReadingStatus isReadingGPS() {
		return gpsReader==null ? GpsReader.GpsReadingStatus.NOT_READING : gpsReader.isReading();
	}
	
	public GpsPacketData getLastGpsPacket() {
		return gpsReader==null ? null : gpsReader.getLastGpsPacketData();
	}

	/**
	 * Stops the current reader if there is one, and always calls stopSelf, even when stopping the
	 * reader throws. Both unbind and destroy end up here.
	 */
	private synchronized void stopReading() {
		try {
			if (gpsReader != null) {
				gpsReader.stopReading();
			}
		} finally {
			stopSelf();
		}
	}

	/**
	 * Starts reading from the given GPS component.
	 * @param gpsReader Object implementing GpsReader reading interface
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized void startReading(GpsReader gpsReader) {
		if (gpsReader == null) 
			throw new IllegalArgumentException("GPSService start reading - Gps Component can not be null");
		
		// Stored before starting, so stopReading and isReadingGPS see this reader even if its
		// startReading throws.
		this.gpsReader = gpsReader;
		this.gpsReader.startReading();
	}
}
