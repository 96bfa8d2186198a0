package pl.com.norveno.android.gps;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.gps.service.GpsReader;

/**
 * Class used for connecting to {@link GPSService}.
 */
public class GpsLocalizationProvider {

	static final boolean DEBUG = false;
	final static String TAG = GpsLocalizationProvider.class.getSimpleName();

	private GpsReader gpsReader;

	private GPSService gpsService;

	private ServiceConnection mConnection = null;

	/** Status of the GPS. */
	private Status status;

	private Context ctx;

	public static enum Status {
		STOPPED, START_READING, READING;
	}

	public GpsLocalizationProvider(Context ctx, GpsReader gpsReader) {
		this.ctx = ctx;
		status = Status.STOPPED;
		this.gpsReader = gpsReader;
	}

	public boolean inReadingStatus() {
		return status == Status.READING;
	}

	public boolean inStartReadingStatus() {
		return status == Status.START_READING;
	}

	public boolean inStoppedStatus() {
		return status == Status.STOPPED;
	}

	private void setStatus(Status status) {
		this.status = status;
	}

	/** Get {@link GpsReader} used for GPS/localization. */
	public GpsReader getGpsReader() {
		return gpsReader;
	}

	/** Set {@link GpsReader} used for GPS/localization. */
	public void setGpsReader(GpsReader gpsReader) {
		// The previous reader is stopped before being replaced; the current reader must be
		// non-null.
		this.gpsReader.stopReading();
		this.gpsReader = gpsReader;
	}

	/**
	 * @return null if no Gps Configuration is needed. <br>
	 *         {@link GpsReader.ConfigType#CONFIG_DIALOG} if Gps needs to be configured via
	 *         Dialog.<br>
	 *         {@link GpsReader.ConfigType#CONFIG_ACTIVITY} if Gps needs to be configured
	 *         via Activity.
	 */
	public GpsReader.ConfigType getConfigType() {
		return gpsReader.getConfigType();
	}

	/**
	 * Check if gps config parameters are set.
	 * 
	 * @return true if gps is configured.
	 */
	public boolean isConfigured() {
		return gpsReader.isConfigured();
	}

	/**
	 * Get DialogFragment for configuring gpsReader.
	 * 
	 * @param dismissFeedback
	 *            GPS Settings dialog fragment if called from GPS Settings, to
	 *            be notified about dialog exit. If called from other then just
	 *            put null.
	 * @return DialogFragment to display for configuration.
	 */
	public DialogFragment getConfigDialog(GpsComponentConfigDialogFeedback dismissFeedback) {
		return gpsReader.getConfigDialog(ctx,
				dismissFeedback);
	}

	/**
	 * Get Android Activity Intent for configuring specific gpsReader.
	 * 
	 * @return Intent to use with startActivity() in order to configure gps.
	 */
	public Intent getConfigActivityIntent() {
		return gpsReader.getConfigActivityIntent(ctx);
	}

	/** @return status of GPS device. */
	public GpsReader.GpsReadingStatus readGpsData() {
		// Reports NOT_READING while no service is bound.
		return gpsService == null ? GpsReader.GpsReadingStatus.NOT_READING : gpsService
				.isReadingGPS();
	}

	public GpsPacketData getLastGpsPacket() {
		// No packet is available while the service is not bound
		return gpsService == null ? null : gpsService.getLastGpsPacket();
	}

	/** Try to start/restart GPS service. */
	public void startReading() {
		synchronized (this) {
			// A restart first unbinds the previous connection, so only one binding is live.
			if (status != Status.STOPPED) {
				stopReading();
			}

			mConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName className,
						IBinder service) {
					gpsService = ((GPSService.LocalBinder) service)
							.getService();

					// An unconfigured reader is not started, and the status stays START_READING.
					if (gpsReader.isConfigured()) {
						gpsService.startReading(gpsReader);
						setStatus(Status.READING);
					}

				}

				@Override
				public void onServiceDisconnected(ComponentName arg0) {
					// Only the service reference is cleared; status is left as it was.
					gpsService = null;
				}
			};

			GPSServiceStarter gpsStart = new GPSServiceStarter();
			// Status changes before binding, because the bind runs on another thread and may
			// complete later.
			setStatus(Status.START_READING);
			gpsStart.start();
		}
	}

	/** Stop service reading from GPS device. */
	public void stopReading() {
		synchronized (this) {
			setStatus(Status.STOPPED);
			try {
				// A null connection means the provider was never started or was already stopped,
				// so a repeated stop does nothing. If unbindService throws, the connection is dropped
				// so that a pending bind does not happen, and the service is not stopped.
				if( mConnection!=null) {
					ctx.unbindService(mConnection);
					mConnection=null;
					ctx.stopService(new Intent(ctx, GPSService.class));
				}
			} catch (IllegalArgumentException e) {
				mConnection = null;
				Log.e(TAG, "Invalid GPS service to stop: " + e.getMessage());
			}

		}
	}

	/**
	 * bindService is called from a separate thread. It binds the connection that was current when it
	 * was created, and only if that connection is still current when it runs.
	 */
	private class GPSServiceStarter extends Thread {

		private final ServiceConnection connection = mConnection;

		public GPSServiceStarter() {
		}

		@Override
		public void run() {
			Intent in = new Intent(ctx, GPSService.class);
			synchronized (GpsLocalizationProvider.this) {
				if (connection == null || mConnection != connection) {
					return;
				}
				ctx.bindService(in, connection, Context.BIND_AUTO_CREATE);
			}
		}

	}
}
