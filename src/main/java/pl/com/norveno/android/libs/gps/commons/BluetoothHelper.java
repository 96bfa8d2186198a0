/*
 * Opens an RFCOMM client socket to a Bluetooth device given by its address.
 * getConnectedBluetoothSocket resolves the device through the cached adapter and device fields and
 * builds an insecure socket through createInsecureSocketProperly, which tries reflection first and
 * falls back to a service-record UUID. It then tries to connect up to three times, replacing the
 * socket after each failure. All static synchronized methods and the retry wait share the class
 * monitor, and callers get either a connected socket or null.
 */
package pl.com.norveno.android.libs.gps.commons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothHelper {

    private static final String TAG = BluetoothHelper.class.getSimpleName();
    
    // Standard Serial Port Profile UUID
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    /**
     * Number of attempts to connect to a bluetooth GPS when socket is disconnected.
     */
    private static final int BLUETOOTH_CONNECTION_ATTEMPTS = 3;
    
    /**
     * Filled lazily by getBtAdapter; it stays null where getDefaultAdapter returns null, so each
     * later call repeats the lookup.
     */
    private static BluetoothAdapter btAdapter = null;
    /**
     * Filled once by getBtDevice and then returned by every later call.
     */
    private static BluetoothDevice btDevice = null;
    
    private static synchronized BluetoothAdapter getBtAdapter() {
        if (btAdapter == null) {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return btAdapter;
    }
    
    /**
     * Returns null while no adapter exists or Bluetooth is off, leaving btDevice unset so a later
     * call can try again.
     */
    private static synchronized BluetoothDevice getBtDevice(String deviceAddress) {
        if (btDevice == null) {
            // lets get an adapter
            BluetoothAdapter btAdapter = getBtAdapter();
            if (btAdapter != null && btAdapter.isEnabled()) {
                btDevice = btAdapter.getRemoteDevice(deviceAddress);
                // cancel discovery to prevent slow down...
                btAdapter.cancelDiscovery();
            } else {
                return null;
            }
        }
        return btDevice;
    }
    
    /**
     * Returns null when the device or socket cannot be made or no attempt connects. With three
     * failures, connect runs three times and the 300 ms wait follows only the first and second,
     * because the third failure leaves attemptsToConnect at 3.
     */
    public static BluetoothSocket getConnectedBluetoothSocket(String deviceAddress) {
    	BluetoothDevice btDevice = getBtDevice(deviceAddress);
		BluetoothSocket btSocket = createInsecureSocketProperly(btDevice);

		// lets get a bluetooth socket
		if (btSocket != null) {
			// try to connect a bluetooth socket
			int attemptsToConnect = 0;
			boolean socketConnected = false;
			while (!socketConnected
					&& (attemptsToConnect < BLUETOOTH_CONNECTION_ATTEMPTS)) {
				try {
					btSocket.connect();
					socketConnected = true;
					Log.d(TAG, "Bluetooth socket connected");
				} catch (IOException e) {
					// The pre-increment inside this log call is the loop's only counter update;
					// moving or dropping it leaves the loop unbounded while connect keeps failing.
					Log.w(TAG, "Failed attempt " + ++attemptsToConnect);
					e.printStackTrace();
					// lets wait a bit to make btSocket connect
					if (attemptsToConnect < BLUETOOTH_CONNECTION_ATTEMPTS) {
						synchronized (BluetoothHelper.class) {
							try {
								// wait releases the class monitor for up to 300 ms, so the other
								// synchronized static methods here can run meanwhile; without a
								// notify it acts as a timed pause.
								BluetoothHelper.class.wait(300);
							} catch (InterruptedException e1) {
								Log.e(TAG, "Cannot wait for BT to connect");
							}
						}
						// a socket cannot be reused after a failed connect, so close it and create a new one
						try {
							btSocket.close();
						} catch (IOException ce) {
							Log.e(TAG, "Error disconnecting bluetooth");
						}
						BluetoothSocket retrySocket = createInsecureSocketProperly(btDevice);
						// If a fresh socket cannot be made, retrying stops and the method ends up
						// returning null.
						if (retrySocket == null) {
							break;
						}
						btSocket = retrySocket;
					}
				}
			}

			if (!socketConnected) {
				Log.d(TAG, "Cannot connect to bluetooth socket");
				try {
					btSocket.close();
				} catch (IOException e) {
					Log.e(TAG, "Error disconnecting bluetooth");
				}
				btSocket = null;
			}
		}
		
		return btSocket;
    }

	/**
	 * Above API level 14 it calls createInsecureRfcommSocket(int) by reflection on channel 1.
	 * Lower levels, and any of the three caught reflection failures, fall back to the
	 * service-record route. A null device gives null.
	 */
	private static BluetoothSocket createInsecureSocketProperly(
			BluetoothDevice btDevice) {
		BluetoothSocket btSocket;
		if (btDevice == null) {
			btSocket = null;
		} else {
			try {
				// try to use proper method for higher SDK versions
				if (Build.VERSION.SDK_INT > 14) {
					Method m = btDevice.getClass().getMethod(
							"createInsecureRfcommSocket",
							new Class[] { int.class });
					btSocket = (BluetoothSocket) m.invoke(btDevice, 1);
				} else {
					btSocket = createSocketOldFashionedWay(btDevice);
				}
			} catch (IllegalAccessException e) {
				Log.w(TAG,
						"Unsupported bt socket creation via reflection, trying regular invocation");
				btSocket = createSocketOldFashionedWay(btDevice);
			} catch (InvocationTargetException e) {
				Log.w(TAG,
						"Unsupported bt socket creation via reflection, trying regular invocation");
				btSocket = createSocketOldFashionedWay(btDevice);
			} catch (NoSuchMethodException e) {
				Log.w(TAG,
						"Unsupported bt socket creation via reflection, trying regular invocation");
				btSocket = createSocketOldFashionedWay(btDevice);
			}
		}
		return btSocket;
	}

	/**
	 * Builds an insecure socket from the service record for MY_UUID; an IOException is logged and
	 * becomes null.
	 */
	private static BluetoothSocket createSocketOldFashionedWay(
			BluetoothDevice btDevice) {
		BluetoothSocket btSocket;
		try {
			btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
		} catch (IOException e) {
			Log.e(TAG, "Error creating bt socket the regular way");
			btSocket = null;
		}
		return btSocket;
	}
    
	    /**
	     * Makes the same reflective channel-1 call as createInsecureSocketProperly but has no
	     * fallback: each of the five caught exceptions is logged and null is returned.
	     */
	    private static BluetoothSocket createInsecureSocket(BluetoothDevice btGpsDevice) {
        BluetoothSocket gpsBtSocket = null;
        if (btGpsDevice != null) {
            // get a bluetooth socket
            // create a reflection method
            Class< ? >[] paramTypes = new Class[1];
            paramTypes[0] = Integer.TYPE;

            try {
                Method m;
                Object[] params;

                m = btGpsDevice.getClass().getMethod("createInsecureRfcommSocket", paramTypes);
                params = new Object[1];
                params[0] = Integer.valueOf(1);
                gpsBtSocket = (BluetoothSocket) m.invoke(btGpsDevice, params);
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

    
}
