/*
 * Stands in for the licence registration server that R.string.applicenseclient_service_url names
 * (AppLicenseRegistrationModule.registerLicense, POST of a JSON request). The real server cannot be
 * had, and this one holds no key to sign an unlocking key with: it reads the request and always
 * refuses it with {"registrationResult":"LICENSE_KEY_NOT_FOUND"}. A request that is not a
 * registration request gets HTTP 400.
 *
 * By hand: java stubs/standin/LicenseServerStandIn.java [port]   (default 18402, 127.0.0.1 only)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LicenseServerStandIn {

	public static final int DEFAULT_PORT = 18402;
	public static final String PATH = "/applicense/register";
	public static final String REFUSAL = "LICENSE_KEY_NOT_FOUND";

	private static final String[] REQUIRED_FIELDS = {"appCode", "appVersion", "licenseKey", "machineKey", "deviceDateTime"};

	private final HttpServer server;
	private volatile String lastLicenseKey;
	private volatile int requestCount;

	/** Starts serving on 127.0.0.1:port; port 0 takes a free one. */
	public LicenseServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The licence key of the last registration request read, or null. */
	public String getLastLicenseKey() {
		return lastLicenseKey;
	}

	public int getRequestCount() {
		return requestCount;
	}

	public void stop() {
		server.stop(0);
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|-?\\d+)").matcher(json);
		if (!m.find()) {
			return null;
		}
		return m.group(2) != null ? m.group(2) : m.group(1);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			in.transferTo(buffer);
			body = buffer.toString(StandardCharsets.UTF_8);
		}
		boolean readable = "POST".equals(exchange.getRequestMethod()) && body.trim().startsWith("{");
		for (String name : REQUIRED_FIELDS) {
			readable = readable && field(body, name) != null;
		}
		int status;
		String answer;
		if (readable) {
			requestCount++;
			lastLicenseKey = field(body, "licenseKey");
			System.err.println("licence stand-in: refused appCode=" + field(body, "appCode") + " appVersion="
					+ field(body, "appVersion") + " licenseKey=" + lastLicenseKey + " machineKey=" + field(body, "machineKey"));
			status = 200;
			answer = "{\"registrationResult\":\"" + REFUSAL + "\"}";
		} else {
			System.err.println("licence stand-in: not a registration request: " + exchange.getRequestMethod());
			status = 400;
			answer = "{\"error\":\"not a registration request\"}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		LicenseServerStandIn standIn = new LicenseServerStandIn(port);
		System.err.println("licence stand-in on http://127.0.0.1:" + standIn.getPort() + PATH);
	}
}
