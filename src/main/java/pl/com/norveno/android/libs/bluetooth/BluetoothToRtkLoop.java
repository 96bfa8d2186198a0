package pl.com.norveno.android.libs.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Bridges the RTK library's local socket (port 5617, as for the USB receivers) to the Bluetooth receiver: what
 * the library sends (corrections) is written to the receiver, on its own thread.
 */
public class BluetoothToRtkLoop {

	private static final String TAG = BluetoothToRtkLoop.class.getSimpleName();
	private static final int RTK_LOCAL_PORT = 5617;

	public interface BluetoothToRtkLoopListener {
		void onFinishedLoop();
	}

	private final BluetoothToRtkLoopListener listener;
	private final BluetoothSocket bluetoothSocket;
	private volatile boolean running;
	private Socket localSocket;

	public BluetoothToRtkLoop(BluetoothToRtkLoopListener listener, BluetoothSocket bluetoothSocket) {
		this.listener = listener;
		this.bluetoothSocket = bluetoothSocket;
	}

	public void start() {
		running = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					localSocket = connectLocalSocket();
					InputStream in = localSocket.getInputStream();
					OutputStream out = bluetoothSocket.getOutputStream();
					int read;
					while (running && (read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						out.flush();
					}
				} catch (IOException e) {
					Log.w(TAG, "RTK loop ended: " + e.getMessage());
				} finally {
					boolean wasRunning = running;
					running = false;
					closeLocalSocket();
					if (wasRunning) {
						listener.onFinishedLoop();
					}
				}
			}
		}, TAG).start();
	}

	/**
	 * The RTK library opens its port when the component initializes it, just after this loop starts: the
	 * connection is tried up to 5 times, 200 ms apart, as long as the component waits for the loop.
	 */
	private Socket connectLocalSocket() throws IOException {
		for (int attempt = 1; ; attempt++) {
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress("127.0.0.1", RTK_LOCAL_PORT));
				return socket;
			} catch (ConnectException e) {
				socket.close();
				if (!running || attempt == 5) {
					throw e;
				}
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void cancel() {
		running = false;
		closeLocalSocket();
	}

	private void closeLocalSocket() {
		try {
			if (localSocket != null) {
				localSocket.close();
			}
		} catch (IOException e) {
			Log.w(TAG, e.getMessage());
		}
	}
}
