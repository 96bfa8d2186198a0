/*
 * Runs a Bluetooth GPS connection together with an rtklib server held by RtklibManager.
 * startReading connects on one background thread, starts a BluetoothDataReader and a
 * BluetoothToRtkLoop on the socket, then starts rtklib once both report running. Received lines
 * are parsed as NMEA and each GGA position is pushed into rtkManager, whose state then shapes
 * getState and getLastGpsPacketData. The volatile state and isReading fields are shared between
 * that thread, callers and the reader and loop callbacks; an end or error reported by those
 * callbacks tears everything down through stopReading(false) and leaves the INTERRUPTED status.
 */
package pl.com.norveno.android.libs.rtk;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.com.norveno.android.libs.bluetooth.BluetoothDataReader;
import pl.com.norveno.android.libs.bluetooth.BluetoothToRtkLoop;
import pl.com.norveno.android.libs.gps.commons.BluetoothHelper;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.gps.service.GpsComponentBaseNmea;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.usb.SupportedDevices;

class RtkBluetoothGpsComponent extends GpsComponentBaseNmea
		implements BluetoothDataReader.BluetoothDataReadHandler, RtkGpsReader.RtkGpsComponentAdapter,
		BluetoothToRtkLoop.BluetoothToRtkLoopListener
{

	private static final String TAG = RtkBluetoothGpsComponent.class.getSimpleName();
	/**
	 * Five waits of 200 ms each bound the wait for the reader and loop to about one second.
	 */
	private static final int WAIT_FOR_LOCAL_SOCKET_ATTEMPTS = 5;

	private BluetoothDataReader btDataReader;
	private BluetoothToRtkLoop btLoop;
	private BluetoothSocket btSocket;

	/**
	 * Becomes STATE_SEARCHING only after rtklib has started; until then getState and
	 * getLastGpsPacketData report nothing from rtklib.
	 */
	private GpsComponentState positionState = GpsComponentState.STATE_NOT_SEARCHING;
	/**
	 * stopReading only acts while this is STARTED, so repeated stops do no extra work.
	 */
	private volatile RtkBluetoothGpsComponent.State state = RtkBluetoothGpsComponent.State.STOPPED;

	private final RtklibManager rtkManager;
	private final ExecutorService executor;
	/**
	 * Cleared by the reader and loop callbacks and by a missing socket; startRtkLib polls it to
	 * abandon its wait.
	 */
	private volatile boolean isReading;

	/**
	 * Only used for timed waits; nothing in this class notifies it, so each wait lasts its full
	 * 200 ms unless interrupted.
	 */
	private final Object waitForSocketLock = new Object();

	public RtkBluetoothGpsComponent() {
		rtkManager = new RtklibManager();
		// A single worker thread, so connection attempts from repeated startReading calls run one
		// after another.
		executor = Executors.newSingleThreadExecutor();
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		isReading = false;
	}
	@Override
	public void startReading() {
		// Clears earlier NMEA state and marks the position as not searching before the
		// asynchronous connect, so old data is not reported in the meantime.
		resetNmea();
		positionState = GpsComponentState.STATE_NOT_SEARCHING;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				state = State.STARTED;
				isReading = true;
				String gpsAddress = GpsProperties.getInstance().
						getPreference("gpsBluetoohtAddress");

				btSocket = BluetoothHelper.getConnectedBluetoothSocket(gpsAddress);

				// Without a connected socket the component goes straight back to STOPPED; there is
				// nothing to clean up.
				if (btSocket != null)
				{
					try
					{
						btLoop = new BluetoothToRtkLoop(RtkBluetoothGpsComponent.this, btSocket);
						btDataReader = new BluetoothDataReader(btSocket, RtkBluetoothGpsComponent.this);
						btDataReader.start();
						btLoop.start();
						// The reader and loop must be started before startRtkLib, which waits for
						// both to report running.
						startRtkLib();
						positionState = GpsComponentState.STATE_SEARCHING;
					}
					catch (IOException e) {
						Log.e(TAG, "Cannot establish bluetooth loop: " + e.getMessage());
						e.printStackTrace();
						// Any start failure goes through the user stop path, so the state ends as
						// STOPPED rather than INTERRUPTED, and rtklib, the socket, the loop and
						// the reader are all released.
						stopReading();
					}
				}
				else {
					state = State.STOPPED;
					isReading = false;
				}
			}
		});
	}

	/**
	 * Holds this object's monitor through the whole wait, so a stopReading from a callback blocks
	 * until it returns; the callbacks clear isReading first so the wait loop sees the
	 * cancellation.
	 */
	private synchronized void startRtkLib() throws IOException {
		if(!rtkManager.InitializeSrv()) {
			throw new IOException("Cannot initialize rtklib");
		}

		int attemptCount = 0;
		// The wait ends as soon as both the loop and the reader are running, or when reading has
		// been cancelled.
		while (btLoop != null && btDataReader != null && (!btLoop.isRunning() || !btDataReader.isReading()) && isReading && attemptCount < WAIT_FOR_LOCAL_SOCKET_ATTEMPTS) {
			attemptCount++;

			try {
				synchronized (waitForSocketLock) {
					waitForSocketLock.wait(200);
				}
			} catch (InterruptedException e) {
				Log.d(TAG, "Interrupted while waiting for local socket");
			}
		}

		// Fails when either part is missing or not running, reading was cancelled, or the attempt
		// count has reached five.
		if(btLoop == null || btDataReader == null || !btLoop.isRunning() || !btDataReader.isReading() || !isReading || attemptCount == WAIT_FOR_LOCAL_SOCKET_ATTEMPTS) {
			throw new IOException("Cannot connect to local socket");
		}

		final PositioningMode positioningMode = getRtkMeasureModeFromPrefs();
		// Passes the mode ordinal, the Trimble device type, a satellite-system int built by
		// RtkHelper from the chosen systems, and false.
		final boolean started = rtkManager.Start(positioningMode.ordinal(), SupportedDevices.Trimble, getRtkSateliteSystemsFromPrefs(), false);

		// A failed start destroys the server and fails the start.
		if (!started) {
			rtkManager.DestroySrv();
			throw new IOException("Cannot start rtklib");
		}
	}

	private void stopRtkLib() {
		rtkManager.Stop();
		rtkManager.DestroySrv();
	}

	private PositioningMode getRtkMeasureModeFromPrefs()
	{
		String rtkMeasureMode = GpsProperties.getInstance()
				.getPreference(RtkConstants.rtkMeasureMode);
		// STATIC is the fallback when the stored value matches no constant's toString.
		PositioningMode mode = PositioningMode.STATIC;
		for (int i = 0; i < PositioningMode.values().length; i++) {
			if (PositioningMode.values()[i].toString().compareTo(rtkMeasureMode) == 0) {
				mode = PositioningMode.values()[i];
				break;
			}
		}
		return mode;
	}

	private int getRtkSateliteSystemsFromPrefs()
	{
		// The selected systems are kept as a set preference and turned into one int by RtkHelper.
		List<String> listSystems = GpsProperties.getInstance().getSetPreference(RtkConstants.rtkSelectedGNSS);

		return RtkHelper.getRtkSatelliteSystems(listSystems);
	}

	private enum State {
		STARTED,
		STOPPED,
		INTERRUPTED
	}

	private synchronized void stopReading(boolean userOriginated) {
		if (RtkBluetoothGpsComponent.State.STARTED.equals(state)) {

			positionState = GpsComponentState.STATE_NOT_SEARCHING;
			stopRtkLib();
			try {
				if (btSocket != null) {
					btSocket.close();
					btSocket = null;
				}
			} catch (IOException e) {
				Log.e(TAG, "Error cleaning up bluetooth connection");
			}
			if (btLoop != null) {
				btLoop.cancel();
				btLoop = null;
			}
			if (btDataReader != null) {
				btDataReader.cancel();
				btDataReader = null;
			}

			// A user stop ends in STOPPED, and a stop caused by the reader or loop ends in
			// INTERRUPTED; isReading maps these to NOT_READING and INTERRUPTED.
			state = userOriginated ? RtkBluetoothGpsComponent.State.STOPPED : RtkBluetoothGpsComponent.State.INTERRUPTED;
		}
	}

	@Override
	public void stopReading() {
		stopReading(true);
	}

	@Override
	public GpsReader.GpsReadingStatus isReading() {
		GpsReader.GpsReadingStatus result;
		switch (state) {
			case STARTED:
				result = GpsReader.GpsReadingStatus.READING;
				break;
			case INTERRUPTED:
				result = GpsReader.GpsReadingStatus.INTERRUPTED;
				break;
			default:
				result = GpsReader.GpsReadingStatus.NOT_READING;
				break;
		}
		return result;
	}

	@Override
	public void setAppContext(Context appContext) {
		initNmeaParser(appContext);
	}

	@Override
	public GpsComponentState getState() {
		return positionState.equals(GpsComponentState.STATE_SEARCHING)
				? RtkHelper.componentStateFromRtkState(rtkManager.GetState())
				: GpsComponentState.STATE_NONE;
	}

	@Override
	public GpsPacketData getLastGpsPacketData() {
		// Builds the packet from parsed NMEA data and adds rtklib state to it; before rtklib
		// starts, the shared EMPTY_PACKET is returned.
		return positionState.equals(GpsComponentState.STATE_SEARCHING)
				? RtkHelper.appendRtkDataToState(createPacketDataFromNmea(positionState), rtkManager.GetState())
				: GpsPacketData.EMPTY_PACKET;
	}

	@Override
	protected void onGGA(GGA ggaValue) {
		// NMEA coordinates are converted to decimal numbers before they reach rtkManager, which
		// takes latitude first, then longitude and altitude.
		double lon = NmeaHelper.coordNmeaToDouble(ggaValue.getLon());
		double lat = NmeaHelper.coordNmeaToDouble(ggaValue.getLat());
		rtkManager.manuallyUpdateState(lat, lon, ggaValue.alt);
	}

	@Override
	public boolean isConfigured() {
		String user = GpsProperties.getInstance().
				getPreference(RtkConstants.rtkUser);
		String password = GpsProperties.getInstance().
				getPreference(RtkConstants.rtkPassword);
		String ip = GpsProperties.getInstance().
				getPreference(RtkConstants.rtkAddress);
		String port = GpsProperties.getInstance().
				getPreference(RtkConstants.rtkPort);
		String mountPoint = GpsProperties.getInstance().
				getPreference(RtkConstants.rtkMountpoint);
		String gpsAddress = GpsProperties.getInstance().
				getPreference("gpsBluetoohtAddress");
		int connectionOption = GpsProperties.getInstance().
				getIntPreference(RtkConstants.rtkNTRIPConnection);
		boolean isConfigured;

		// option 0 requires NTRIP credentials and mountpoint as well
		if (connectionOption == RtkServerConfig.BASE_STATION_CONNECTION_NTRIP) {
			isConfigured = user.length() > 0 && password.length() > 0 && ip.length() > 0 &&
					port.length() > 0 && mountPoint.length() > 0 && gpsAddress.length() > 0;
		} else {
			// Without NTRIP, only the base address, port and receiver address have to be
			// non-empty.
			isConfigured = ip.length() > 0 && port.length() > 0 && gpsAddress.length() > 0;
		}

		return isConfigured;
	}

	@Override
	public void onDataRead(String data) {
		// Trimming strips line endings and surrounding spaces from each sentence before parsing.
		parseNmeaSentence(data.trim());
	}

	@Override
	public void onReadFinished() {
		// Cleared before the synchronized stop so a startRtkLib wait, which holds the monitor, can
		// notice the end.
		isReading = false;
		stopReading(false);
	}

	@Override
	public void onError() {
		// Same teardown as a finished read, ending in INTERRUPTED.
		isReading = false;
		stopReading(false);
	}

	@Override
	public void onFinishedLoop() {
		// Same teardown when the Bluetooth loop ends, ending in INTERRUPTED.
		isReading = false;
		stopReading(false);
	}
}
