package pl.com.norveno.android.libs.commons.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens connections for JSON services: POST, JSON body and answer, in UTF-8.
 */
public class JSONHttpConnectionFactory {

	public static final int DEFAULT_TIMEOUT_MS = 30000;

	private final int timeoutMs;

	public JSONHttpConnectionFactory() {
		this(DEFAULT_TIMEOUT_MS);
	}

	public JSONHttpConnectionFactory(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	/**
	 * The connection is set up but not connected yet; for an https address it is an
	 * HttpsURLConnection.
	 */
	public HttpURLConnection prepareServiceConnection(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		connection.setRequestProperty("Accept", "application/json");
		return connection;
	}
}
