/*
 * Reads NMEA sentences from a Bluetooth GPS receiver and hands them to the NMEA parser inherited
 * from GpsComponentBaseNmea. The receiver's address is stored in GpsProperties. When an adapter
 * exists, startReading sets the searching state, clears parsed data and launches a background task
 * that connects over an RFCOMM socket and polls it for lines. Each line travels through
 * publishProgress to onProgressUpdate on the UI thread, which parses it; status texts such as
 * connection errors use the same channel and so reach the parser too. The readingGPS flag keeps
 * the polling loop alive, and setAppContext must come first because the task formats messages with
 * the stored context.
 */
package pl.com.norveno.android.libs.gps.service;

import android.annotation.TargetApi;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogBlue;
import pl.com.norveno.android.libs.gps.dialogs.GpsComponentConfigDialogFeedback;

public class GpsReaderBluetooth extends GpsComponentBaseNmea implements
		GpsReader {

	private static final String TAG = GpsReaderBluetooth.class.getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * Milliseconds slept after each poll of the socket reader. With maxFailedReads this bounds a
	 * silent stream: empty polls 1 to 9 are each followed by a sleep and the 10th throws, so about
	 * 18 seconds pass before a reconnect.
	 */
	private static final int READ_INTERVAL = 2000;
	private static final int maxFailedReads = 10;
	
	/**
	 * Written on the caller's thread by startReading and stopReading, and read by the background
	 * loop in readGpsDataFromSocket, which exits once it turns false.
	 */
	private boolean readingGPS = false;
	private GpsComponentState state = GpsComponentState.STATE_NOT_SEARCHING;

	/**
	 * The running reader task, or null before startReading and after stopReading.
	 */
	private BluetoothGpsReaderTask btReaderTask = null;

	/**
	 * Without a Bluetooth adapter only a warning is logged: state stays as it was and no task
	 * starts.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void startReading() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null) {
			Log.w(TAG, "There is no bluetooth device adapter");
		} else {
			state = GpsComponentState.STATE_SEARCHING;
			// Parsed data from an earlier session is cleared before the new task can publish
			// lines.
			resetNmea();
			readingGPS = true;
			btReaderTask = new BluetoothGpsReaderTask(btAdapter, getBluetootAddress());
			// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor,
			// so the thread pool keeps this long-running loop from blocking other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				btReaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				btReaderTask.execute(new Void[0]);
			}
		}
	}

	@Override
	public void stopReading() {
		state = GpsComponentState.STATE_NOT_SEARCHING;
		// cancel(true) interrupts the background thread, which wakes it from Thread.sleep;
		// clearing readingGPS below also ends the loop at its next check.
		if (btReaderTask != null && btReaderTask.getStatus() != AsyncTask.Status.FINISHED && !btReaderTask.isCancelled()) {
			btReaderTask.cancel(true);
		}
		readingGPS = false;
		btReaderTask = null;
	}

	@Override
	public GpsReadingStatus isReading() {
		return readingGPS ? GpsReadingStatus.READING : GpsReadingStatus.NOT_READING;
	}

	@Override
	public GpsPacketData getLastGpsPacketData() {
		// Built fresh on each call from whatever sentences the parser has seen, stamped with the
		// current state.
		return createPacketDataFromNmea(state);
	}

	private String getBluetootAddress() {
		// isConfigured reads the same preference key literal, so both must change together.
		return GpsProperties.getInstance().getPreference("gpsBluetoohtAddress");
	}

	@Override
	public ConfigType getConfigType() {
		return ConfigType.CONFIG_DIALOG;
	}

	@Override
	public DialogFragment getConfigDialog(Context context,
			GpsComponentConfigDialogFeedback dismissFeedback) {
		GpsComponentConfigDialogBlue configDialog = new GpsComponentConfigDialogBlue();
		configDialog.setGpsComponentConfigDialogFeedback(dismissFeedback);
		return configDialog;
	}

	@Override
	public Intent getConfigActivityIntent(Context context) {
		return null;
	}

	@Override
	public boolean isConfigured() {
		// Configured means a non-empty saved device address and a Bluetooth adapter that exists
		// and is switched on.
		return !StringUtils.isNullOrEmpty(GpsProperties.getInstance().getPreference("gpsBluetoohtAddress"))
				&& isBluetoothAvailable();
	}

	@Override
	public GpsComponentState getState() {
		return state;
	}

	@Override
	public int getNameResId() {
		return R.string.bluetoothGPS;
	}

	/**
	 * Set by setAppContext and read by getFormattedString inside the task, so it must be set
	 * before startReading.
	 */
	private Context context;

	@Override
	public void setAppContext(Context appContext) {
		this.context = appContext;
		initNmeaParser(appContext);
	}

	@Override
	public boolean hasBaseSatellites() {
		return false;
	}
	
	private boolean isBluetoothAvailable() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	/**
	 * Progress values carry both NMEA lines and status texts; the String result is always null and
	 * unused.
	 */
	private class BluetoothGpsReaderTask extends AsyncTask<Void, String, String> {

		private final BluetoothAdapter bluetoothAdapter;
		private final String deviceAddress;

		/**
		 * Holds the currently connected socket under btGpsSocketLock; closeBtGpsSocket closes and
		 * clears it.
		 */
		private BluetoothSocket btGpsSocket = null;
		private Object btGpsSocketLock = new Object();

		public BluetoothGpsReaderTask(BluetoothAdapter btAdapter, String btDeviceAddress) {
			this.bluetoothAdapter = btAdapter;
			this.deviceAddress = btDeviceAddress;
		}

		/**
		 * Makes up to three connection trials. A trial is spent when connect throws IOException,
		 * with a 500 ms pause if trials remain, or when the stream goes silent. A normal return
		 * from readGpsDataFromSocket, for example after stopReading, ends the loop. If no socket
		 * can be made, an error is published and no retry happens. Example: three failed connects
		 * give two pauses and then the task finishes.
		 */
		@Override
		protected String doInBackground(Void... params) {
			BluetoothDevice btGpsDevice = discoverGpsDevice();
			for (int connectionTrialsLeft = 3; connectionTrialsLeft > 0; ) {
				BluetoothSocket gpsBtSocket = createInsecureSocket(btGpsDevice);
				if (gpsBtSocket != null) {
					try {
						// The field is assigned only after connect succeeds, so closeBtGpsSocket
						// never handles a socket that did not connect.
						synchronized (btGpsSocketLock) {
							gpsBtSocket.connect();
							btGpsSocket = gpsBtSocket;
						}
						
						publishProgress(getFormattedString(R.string.gpsservice_connection_was_established_format, btGpsDevice.getName()));
						try {
							readGpsDataFromSocket(gpsBtSocket);
						}
						catch (TooManyBluetoothReadTriesException e) {
							connectionTrialsLeft--;
							continue;
						}

						// Reading ended without the silence exception (stop, cancel, interrupt or
						// a read error), so no reconnect is attempted.
						break;
					} catch (IOException e) {
						Log.e(TAG, "doInBackground(...) - IOException: " + e.toString());
						e.printStackTrace();
						publishProgress(getFormattedString(R.string.gpsservice_connection_error));
						try {
							// connect failed before btGpsSocket was set, so this socket has to be
							// closed here; closeBtGpsSocket in finally would not reach it.
							gpsBtSocket.close();
						} catch (IOException ce) {
							Log.w(TAG, "doInBackground(...) - close IOException: " + ce.getMessage());
						}
						connectionTrialsLeft--;
						if (connectionTrialsLeft > 0) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException ie) {
								Log.w(TAG, "Sleep was interrupted: " + ie.getMessage());
							}
						}
					} finally {
						closeBtGpsSocket();
					}
				} else {
					// A null socket means no device or a failed reflective call; retrying would
					// fail the same way.
					publishProgress(getFormattedString(R.string.gpsservice_connection_error));
					break;
				}
			}
			
			return null;
		}

		/**
		 * Returns null, after a log or published message, when the adapter is missing, switched
		 * off, or yields no device for the address.
		 */
		private BluetoothDevice discoverGpsDevice() {
			BluetoothDevice btGpsDevice = null;
			if (bluetoothAdapter != null) {
				if (bluetoothAdapter.isEnabled()) {
					try {
						btGpsDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
					} finally {
						// Discovery is cancelled whether or not the lookup succeeded, since a
						// running discovery slows RFCOMM connections.
						boolean result = bluetoothAdapter.cancelDiscovery();
						if (!result) {
							Log.w(TAG, "BluetoothAdapter cancelDiscovery() result with false, btGpsDevice=" + btGpsDevice);
						}
					}
					if (btGpsDevice == null) {
						publishProgress(getFormattedString(R.string.gpsservice_device_not_found));
					}
				} else {
					Log.w(TAG, "Brak wsparcia dla Bluetooth");
				}
			} else {
				Log.w(TAG, "Bluetooth wyłączony");
			}
			
			return btGpsDevice;
		}

		/**
		 * Polls the stream every READ_INTERVAL while reading is on and the task is not cancelled.
		 * A ready poll drains every line available at that moment, publishes each non-null one and
		 * resets the empty-poll count. maxFailedReads consecutive empty polls publish a message
		 * and throw. Interruption and IOException are logged and end the method normally, which
		 * stops doInBackground from retrying.
		 */
		private void readGpsDataFromSocket(BluetoothSocket gpsBtSocket) throws TooManyBluetoothReadTriesException {
			try {
				// NMEA sentences are ASCII text, hence the fixed charset.
				InputStreamReader isr = new InputStreamReader(gpsBtSocket.getInputStream(), "US-ASCII");
				BufferedReader bufReader = null;
				try {
					bufReader = new BufferedReader(isr);
					String s;
					int currentReadErrorCount = 0;
					while (readingGPS && !isCancelled()) {
						if (bufReader.ready()) {
							int r = 0;
							do {
								s = bufReader.readLine();
								r++;
								if (s != null) {
									publishProgress(s);
								}
							} while (s != null && bufReader.ready() && !isCancelled());
							
							// Only consecutive empty polls count: 9 empty, then one with data,
							// then 9 more empty does not throw.
							currentReadErrorCount = 0;
							
						} else {
							currentReadErrorCount++;
							if (currentReadErrorCount >= maxFailedReads) {
								publishProgress(getFormattedString(R.string.gpsservice_too_many_read_tries));
								throw new TooManyBluetoothReadTriesException();
							}
						}
						// The sleep follows every poll, including one that just drained data.
						Thread.sleep(READ_INTERVAL);
					}
				} finally {
					if (bufReader != null) {
						bufReader.close();
					}
					isr.close();
				}
			} catch (InterruptedException e) {
				Log.w(TAG, "readGpsDataFromSocket(...) - InterruptedException: " + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "readGpsDataFromSocket(...) - IOException: " + e.toString());
				e.printStackTrace();
			}
		}
		
		private String getFormattedString(int stringResId, Object...objects) {
			// Resolves the resource through the outer class's context, which is null until
			// setAppContext runs.
			String formatString = context.getString(stringResId);
			return String.format(formatString, objects);
		}
		
		/**
		 * Publishes a connecting message, then calls createInsecureRfcommSocket(int) on the device
		 * by reflection with channel 1, because that method is not part of the public
		 * BluetoothDevice API. Any reflection failure is logged and null is returned, as it is for
		 * a null device.
		 */
		private BluetoothSocket createInsecureSocket(BluetoothDevice btGpsDevice) {
			BluetoothSocket gpsBtSocket = null;
			if (btGpsDevice != null) {
				publishProgress(getFormattedString(R.string.gpsservice_connecting_with_format, btGpsDevice.getName()));
				try {
					Method method = btGpsDevice.getClass().getMethod("createInsecureRfcommSocket", new Class<?>[] {int.class});
					gpsBtSocket = (BluetoothSocket) method.invoke(btGpsDevice, Integer.valueOf(1));
				} catch (SecurityException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
			}
			return gpsBtSocket;
		}
		
		/**
		 * Does nothing when no socket is held, so the finally in doInBackground can call it after
		 * every trial.
		 */
		private void closeBtGpsSocket() {
			synchronized (btGpsSocketLock) {
				if (btGpsSocket != null) {
					try {
						btGpsSocket.close();
					} catch (IOException ex) {
						Log.w(TAG, "BluetoothGpsReaderTask.onCancelled() - IOException: " + ex.getMessage());
					}
					btGpsSocket = null;
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// After a normal finish (trials used up or reading ended) the reader is stopped so
			// isReading and getState report not reading; a cancelled task was already stopped by
			// stopReading, the only place here that cancels it.
			if (!isCancelled()) {
				stopReading();
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread; lines are trimmed and blank ones skipped before parsing.
			String nmea = values[0].trim();
			if (nmea.length() >= 1) {
				parseNmeaSentence(nmea);
			}
		}
	}

	/**
	 * Thrown only by readGpsDataFromSocket to tell doInBackground that the stream went silent and
	 * a reconnect is due.
	 */
	private class TooManyBluetoothReadTriesException extends Exception {

		private static final long serialVersionUID = 3088419708908454868L;

		public TooManyBluetoothReadTriesException() {
		}
	}

}
