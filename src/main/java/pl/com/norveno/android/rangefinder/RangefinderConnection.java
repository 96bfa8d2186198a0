/*
 * Reads a Bluetooth rangefinder on a background AsyncTask and hands its output to two listener
 * callbacks. startReading builds a BluetoothRangefinderTask that looks the device up by address,
 * opens an insecure RFCOMM socket and polls it for ASCII lines, reconnecting for as long as the
 * reading flag stays set. Every line and every connection state travels through publishProgress as
 * a string, so onProgressUpdate on the UI thread tells NMEA sentences starting with "$" apart from
 * SurveyToolState names and forwards each to its listener. stopReading clears the flag and closes
 * the socket, which ends both loops.
 */
package pl.com.norveno.android.rangefinder;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import pl.com.norveno.android.libs.gps.nmea.NmeaParser;
import pl.com.norveno.android.libs.gps.nmea.PLTIT;
import pl.com.norveno.android.libs.mlas.R;

public class RangefinderConnection {
    
    final static boolean DEBUG = false; 
    final static String TAG = RangefinderConnection.class.getSimpleName();
    
    /**
     * Pause in milliseconds between two polls of the input stream in
     * readRangefinderDataFromSocket.
     */
    private static final int readFrequencyDefault = 500;
    
    private final OnRangefinderStateChange onRangefinderStateChange;
    private final OnRangefinderNewPoint onRangefinderPoint;
    private final Context context;
    
    /**
     * Current task, replaced by each startReading and cleared by stopReading; both methods are
     * synchronized on this connection.
     */
    private BluetoothRangefinderTask btReaderTask = null;
    private final String btDeviceAddress;
    
    public RangefinderConnection(Context context, String btDeviceAddress, OnRangefinderNewPoint onRangefinderPoint,
            OnRangefinderStateChange onRangefinderStateChange) {
        super();
        this.onRangefinderStateChange = onRangefinderStateChange;
        this.onRangefinderPoint = onRangefinderPoint;
        this.btDeviceAddress = btDeviceAddress;
        this.context = context;
    }
    
    /**
     * False before any start, and also once the task has cleared its own flag, for example when it
     * ended by itself through onPostExecute.
     */
    public boolean isReadingRangefinder() {
        return btReaderTask != null && btReaderTask.isReading();
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public synchronized void startReading() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null)
            Log.w(TAG, "There is no bluetooth device adapter");
        else {
            btReaderTask = new BluetoothRangefinderTask(btAdapter, btDeviceAddress);
            // From API 11 on, the thread pool executor lets this long-running task run alongside
            // other AsyncTasks instead of waiting in the default serial queue.
            if (Build.VERSION.SDK_INT >= 11) {
                btReaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                btReaderTask.execute();
            }
        }
    }
    
    public synchronized void stopReading() {
        // Does nothing when there is no task or its flag is already cleared; otherwise closing the
        // task's socket makes a blocking connect or read fail, so doInBackground can leave its
        // loop.
        if (btReaderTask != null && btReaderTask.reading) {
            btReaderTask.stopReading();
            btReaderTask = null;
        }
    }
    
    private class BluetoothRangefinderTask extends AsyncTask<Void,String,String> {

    	private final BluetoothAdapter bluetoothAdapter;
        private final String deviceAddress;
        /**
         * Set only after connect succeeds, so closeBtSocket can close the live connection from
         * another thread.
         */
        private BluetoothSocket btSocket = null;
        /**
         * Guards both the reconnect loop and the read loop; only stopReading clears it.
         */
        private boolean reading = true;
        
        public BluetoothRangefinderTask(BluetoothAdapter btAdapter, String btDeviceAddress) {
            this.bluetoothAdapter = btAdapter;
            this.deviceAddress = btDeviceAddress;
        }

        @Override
        protected String doInBackground(Void... params) {
            BluetoothDevice btRangefinderDevice = discoverRangefinderDevice();
            if (btRangefinderDevice != null) {
            	BluetoothSocket rangefinderBtSocket;
                // Each pass makes a fresh socket; a normal return from
                // readRangefinderDataFromSocket, such as after a DISCONNECTED timeout, leads
                // straight into a new connection attempt.
                while (reading) {
                	rangefinderBtSocket = createInsecureSocket(btRangefinderDevice);
                    // A reflection failure is final: the state is reported and the task ends,
                    // which reaches onPostExecute and clears the flag.
                    if (rangefinderBtSocket == null) {
                        publishProgress(SurveyToolState.CAN_NOT_CONNECT.toString());
                        return null;
                    }
                    try {
                        rangefinderBtSocket.connect();
                        btSocket = rangefinderBtSocket;
                        publishProgress(SurveyToolState.CONNECTED.toString());
                        readRangefinderDataFromSocket(rangefinderBtSocket);
                    } catch (IOException e) {
                        Log.e(TAG, "doInBackground(...) - IOException: " + e.toString());
                        e.printStackTrace();
                        // The failed socket is closed before the next pass creates a new one.
                        try {
                            rangefinderBtSocket.close();
                        } catch (IOException ce) {
                            Log.w(TAG, "doInBackground(...) - close IOException: " + ce.getMessage());
                        }
                        // wait a moment before trying to connect again
                        if (reading) {
                        	// Retries a failed connect every 500 ms; the wait is skipped once
                        	// stopReading has cleared the flag.
                        	try {
								Thread.sleep(500);
							} catch (InterruptedException ex) {
	                            Log.w(TAG, "Sleep was interrupted: " + ex.getMessage());
							}
                        }
                    }
                }
            }

            return null;
        }
        
        @Override
        protected void onPostExecute(String result) {
        	// However doInBackground ended, the flag is cleared and any stored socket closed, so
        	// isReadingRangefinder turns false.
        	stopReading();
        }
        
        public void stopReading() {
            reading = false;
			closeBtSocket();
        }
        
        public boolean isReading() {
            return reading;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Data lines and state names both arrive here as strings; a leading "$" marks an NMEA
            // sentence, and anything else must be a SurveyToolState name or it is logged and
            // dropped.
            String sentence = values[0].trim();
            if (sentence.length() < 1)
                return; //nothing has read from range finder
            if (sentence.substring(0, 1).equals("$")) {
                //data with coordinates
                NmeaParser nmeaParser = new NmeaParser(context.getResources());
                nmeaParser.parseSentence(sentence);
                PLTIT pltit = nmeaParser.getPltit();
                if (pltit != null)
                    onRangefinderPoint.onRangefinderPoint(pltit);
                return;
            }
            SurveyToolState state;
            try {
                state = SurveyToolState.valueOf(sentence);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unrecognized data read from range finder");
                return;
            }
            // Each listed state is forwarded unchanged; any other enum value is ignored.
            switch(state) {
            case BLUETOOTH_OFF:
                onRangefinderStateChange.onRangefinderStateChange(SurveyToolState.BLUETOOTH_OFF);
                break;
            case CONNECTED:
                onRangefinderStateChange.onRangefinderStateChange(SurveyToolState.CONNECTED);
                break;
            case DISCONNECTED:
                onRangefinderStateChange.onRangefinderStateChange(SurveyToolState.DISCONNECTED);
                break;
            case CONNECTING:
            	onRangefinderStateChange.onRangefinderStateChange(SurveyToolState.CONNECTING);
            	break;
            case CAN_NOT_CONNECT:
            	onRangefinderStateChange.onRangefinderStateChange(SurveyToolState.CAN_NOT_CONNECT);
            	break;
            case NOT_CONFIGURED:
            	onRangefinderStateChange.onRangefinderStateChange(SurveyToolState.NOT_CONFIGURED);
            	break;
            default:
                break;
            }
        }

        /**
         * Looks the device up by its stored address rather than scanning. It returns null after
         * reporting BLUETOOTH_OFF when the adapter is disabled, or after reporting CAN_NOT_CONNECT
         * when no device comes back.
         */
        private BluetoothDevice discoverRangefinderDevice() {

            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    BluetoothDevice btDevice = null;
                    try {
                    	btDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
                    } finally {
						// Cancels any running discovery before the connection attempt, even if the
						// lookup throws; a false result is only logged.
						boolean result = bluetoothAdapter.cancelDiscovery();
						if (result == false) {
							Log.w(TAG, "BluetoothAdapter cancelDiscovery() result with false, btRangefinderDevice=" + btDevice);
						}
					}
					if (btDevice == null)
						publishProgress(SurveyToolState.CAN_NOT_CONNECT
								.toString());

					return btDevice;
                } else {
                    Log.w(TAG, "Bluetooth wyłączony");
                    publishProgress(SurveyToolState.BLUETOOTH_OFF.toString());
                }
            } else {
                Log.w(TAG, "Brak wsparcia dla Bluetooth");
            }
            return null;
        }

        private void readRangefinderDataFromSocket(BluetoothSocket btSocket) {
            try {
                InputStreamReader isr = new InputStreamReader(btSocket.getInputStream(), "US-ASCII");
                BufferedReader bufReader = null;
                OutputStream outputStream = null;
                try {
	                bufReader = new BufferedReader(isr);
	                outputStream = btSocket.getOutputStream();
    
	                // With no input, triesCounter grows by one per 500 ms poll. On the pass where
	                // it is already 8, the ID query is sent and the loop waits 1500 ms. If nothing
	                // is ready even then, the counter reaches 9, DISCONNECTED is published and the
	                // loop breaks. Any received line, ID response included, resets the counter to
	                // 0.
	                int emptyTries = 8;
	                int triesCounter = 0;
	                // The carriage-return character 0x0D is filled into the query format.
	                String idQuery = String.format(context.getString(R.string.rangefinder_id_query), (char)0x0D);
	                String idResponse = context.getString(R.string.rangefinder_id_response);
	                String s;
	                while (reading && !isCancelled() && btSocket.isConnected()) {
	                    if (triesCounter >= emptyTries) {
	                        // ping the device to check the connection
	                        outputStream.write(idQuery.getBytes());
	                        Thread.sleep(1500);
	                    }
	                    if (bufReader.ready()) {
	                        do {
	                            s = bufReader.readLine();
	                            if (s != null) {
	                                // ID responses answer the ping and only count as a sign of
	                                // life; every other line is published for onProgressUpdate.
	                                if (!s.startsWith(idResponse)) {
	                                    publishProgress(s);
	                                }
	                                triesCounter = 0;
	                            }
	                        } while (s != null && bufReader.ready() && reading && !isCancelled());
	                    } else if (++triesCounter == emptyTries + 1) {
	                        publishProgress(SurveyToolState.DISCONNECTED.toString());
	                        break;
	                    }
	                    Thread.sleep(readFrequencyDefault);
	                }
	                // A loop left because the socket is no longer connected also reports
	                // DISCONNECTED.
	                if (!btSocket.isConnected())
                		publishProgress(SurveyToolState.DISCONNECTED.toString());
                } finally {
	                // The streams are closed on every exit from the loop, including exceptions.
	                if (bufReader != null) bufReader.close();
	                if (outputStream != null) outputStream.close();
	                isr.close();
                }
            } catch (InterruptedException e) {
            	// An interrupted sleep or an I/O error ends this connection with DISCONNECTED and
            	// returns normally, so doInBackground reconnects while the flag is still set.
            	Log.w(TAG, "readRangefinderDataFromSocket(...) - InterruptedException: " + e.getMessage());
                publishProgress(SurveyToolState.DISCONNECTED.toString());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e(TAG, "readRangefinderDataFromSocket(...) - IOException: " + e.toString());
                publishProgress(SurveyToolState.DISCONNECTED.toString());
                e.printStackTrace();
            }
        }
        
        /**
         * Calls BluetoothDevice.createInsecureRfcommSocket(int) by reflection with channel 1. It
         * publishes CONNECTING first and returns null on any reflection failure.
         */
        private BluetoothSocket createInsecureSocket(BluetoothDevice btDevice){
        	BluetoothSocket btSocket = null;
        	if (btDevice != null) {
            	publishProgress(SurveyToolState.CONNECTING.toString());
            	try {
            		Method m = btDevice.getClass().getMethod(
            		        "createInsecureRfcommSocket", new Class[] {
            		        int.class });
            		btSocket = (BluetoothSocket) m.invoke(btDevice, Integer.valueOf(1));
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
        	
        	return btSocket;
        }
        
        /**
         * Logs how many milliseconds the close took; the field is cleared even when close throws.
         */
        private void closeBtSocket() {
            if (btSocket != null) {
                try {
                	long start = System.currentTimeMillis();
                	btSocket.close();
                	Log.w(TAG, "closing: " + String.valueOf(System.currentTimeMillis()-start));
                } catch (IOException ex) {
                    Log.w(TAG, "BluetoothRangefinderReaderTask.onCancelled() - IOException: " + ex.getMessage());
                }
                btSocket = null;
            }
        }
    }
    
    public interface OnRangefinderStateChange {
        
        public void onRangefinderStateChange(SurveyToolState rangefinderState);
    }
}
