/*
 * Reads ASCII lines from a Bluetooth socket on a background thread and passes each to the handler
 * on that thread. The volatile reading flag links start, cancel and the thread. The end-of-stream
 * and error callbacks fire only while the flag is still set, so a cancel() made before the stream
 * ends or fails suppresses both.
 */
package pl.com.norveno.android.libs.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the lines (NMEA sentences) a Bluetooth receiver sends, on its own thread, and hands each to the handler.
 */
public class BluetoothDataReader {

	private static final String TAG = BluetoothDataReader.class.getSimpleName();

	public interface BluetoothDataReadHandler {
		void onDataRead(String data);

		void onReadFinished();

		void onError();
	}

	private final BluetoothSocket socket;
	private final BluetoothDataReadHandler handler;
	private volatile boolean reading;
	private Thread thread;

	public BluetoothDataReader(BluetoothSocket socket, BluetoothDataReadHandler handler) {
		this.socket = socket;
		this.handler = handler;
	}

	public void start() {
		reading = true;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
							StandardCharsets.US_ASCII));
					String line;
					// The flag is checked before each blocking readLine, so after cancel() at most
					// the line already being read is delivered.
					while (reading && (line = reader.readLine()) != null) {
						handler.onDataRead(line);
					}
					if (reading) {
						// Clearing the flag first makes isReading() false by the time the handler
						// hears of the end.
						reading = false;
						handler.onReadFinished();
					}
				} catch (IOException e) {
					Log.w(TAG, "Bluetooth read failed: " + e.getMessage());
					if (reading) {
						reading = false;
						handler.onError();
					}
				}
			}
		}, TAG);
		thread.start();
	}

	public boolean isReading() {
		return reading;
	}

	public void cancel() {
		reading = false;
		if (thread != null) {
			thread.interrupt();
		}
	}
}
