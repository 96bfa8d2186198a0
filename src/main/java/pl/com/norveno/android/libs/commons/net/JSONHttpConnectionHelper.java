package pl.com.norveno.android.libs.commons.net;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sends a JSON object as the request body and reads the JSON object answered.
 */
public final class JSONHttpConnectionHelper {

	private static final String CHARSET = "UTF-8";

	private JSONHttpConnectionHelper() {
	}

	public static void sendJSONRequest(HttpURLConnection connection, JSONObject request) throws IOException {
		byte[] body = request.toString().getBytes(CHARSET);
		connection.setFixedLengthStreamingMode(body.length);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * @throws IOException   when the server answers with an HTTP error
	 * @throws JSONException when the answer is not a JSON object
	 */
	public static JSONObject receiveJSONResponse(HttpURLConnection connection) throws IOException, JSONException {
		int code = connection.getResponseCode();
		if (code / 100 != 2) {
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				data.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return new JSONObject(new String(data.toByteArray(), CHARSET));
	}
}
