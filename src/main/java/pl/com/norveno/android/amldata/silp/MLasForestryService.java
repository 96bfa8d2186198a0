/*
 * Both public calls start from the same credentials object, add their own fields and hand it to
 * post, which builds the URL through baseUrl, sends the JSON as the UTF-8 body, insists on HTTP
 * 200 and parses the whole answer as one JSON object. Any IOException or JSONException from these
 * steps is logged and turned into the null result, so callers only have to check for null.
 */
package pl.com.norveno.android.amldata.silp;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Client of the SILP forest data server. Both calls block and POST a JSON request to the server at the address
 * and port of the SILP settings: {@code /silp/forestries} answers the forestries of a database, {@code
 * /silp/project} builds a project package for the request and answers the link to download it. Every failure
 * gives null.
 */
public class MLasForestryService {

	private static final String TAG = MLasForestryService.class.getSimpleName();
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int CONNECT_TIMEOUT_MS = 30000;
	/** Building a package takes the server a while. */
	private static final int READ_TIMEOUT_MS = 600000;

	public SilpForestryItem[] getForestryArray(String address, int port, String login, String pass, String dbName) {
		try {
			JSONObject request = credentials(login, pass, dbName);
			// A missing "forestries" key throws JSONException, which ends in null rather than an
			// empty array.
			JSONArray forestries = post(address, port, "/silp/forestries", request).getJSONArray("forestries");
			SilpForestryItem[] items = new SilpForestryItem[forestries.length()];
			for (int i = 0; i < items.length; i++) {
				JSONObject item = forestries.getJSONObject(i);
				// Every element needs both "address" and "name"; one incomplete element fails the
				// whole list instead of being skipped.
				items[i] = new SilpForestryItem(item.getString("address"), item.getString("name"));
			}
			return items;
		} catch (IOException | JSONException e) {
			Log.e(TAG, "getForestryArray: " + e);
			return null;
		}
	}

	public String getProjectLink(String address, int port, String login, String pass, String dbName,
			String fromDate, String toDate, String[] layers, String[] dataOptions, String[] forestries) {
		try {
			JSONObject request = credentials(login, pass, dbName);
			request.put("fromDate", fromDate);
			request.put("toDate", toDate);
			// array turns a null argument into an empty JSON array, so all three keys are always
			// sent.
			request.put("layers", array(layers));
			request.put("dataOptions", array(dataOptions));
			request.put("forestries", array(forestries));
			return post(address, port, "/silp/project", request).getString("link");
		} catch (IOException | JSONException e) {
			Log.e(TAG, "getProjectLink: " + e);
			return null;
		}
	}

	private static JSONObject credentials(String login, String pass, String dbName) throws JSONException {
		JSONObject request = new JSONObject();
		request.put("login", login);
		request.put("pass", pass);
		request.put("dbName", dbName);
		return request;
	}

	private static JSONArray array(String[] values) {
		JSONArray array = new JSONArray();
		if (values != null) {
			for (String value : values) {
				array.put(value);
			}
		}
		return array;
	}

	/** The server's URL: https for port 443 or none, http otherwise, unless the address names its scheme. */
	static String baseUrl(String address, int port) {
		String base = address.trim();
		if (!base.contains("://")) {
			base = (port <= 0 || port == 443 ? "https://" : "http://") + base;
		}
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		// The port is added only when the part after the scheme has no colon yet, so an address
		// that names its own port keeps it.
		if (port > 0 && !base.substring(base.indexOf("://") + 3).contains(":")) {
			base = base + ":" + port;
		}
		return base;
	}

	private static JSONObject post(String address, int port, String path, JSONObject request)
			throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl(address, port) + path).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
			conn.setReadTimeout(READ_TIMEOUT_MS);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// Encoded as UTF-8 to match the charset declared in Content-Type.
			byte[] body = request.toString().getBytes(UTF8);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			int status = conn.getResponseCode();
			// Any status other than 200, other 2xx codes included, becomes an IOException and so a
			// null result.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("SILP server answered HTTP " + status);
			}
			InputStream in = conn.getInputStream();
			try {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				// read returns -1 at the end of the stream, which stops the loop.
				for (int n; (n = in.read(chunk)) > 0;) {
					buf.write(chunk, 0, n);
				}
				// The answer is decoded as UTF-8 and must be a JSON object, otherwise
				// JSONException.
				return new JSONObject(new String(buf.toByteArray(), UTF8));
			} finally {
				in.close();
			}
		} finally {
			// Runs even when writing, the status check or parsing fails, so the connection is
			// always released.
			conn.disconnect();
		}
	}
}
