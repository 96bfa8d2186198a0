/*
 * Stands in for the measurement / project sync / project share server (the real one cannot be had). It
 * answers on 127.0.0.1 under /sync (the app's R.string.synchronization_url is http://127.0.0.1:<port>/sync):
 *   GET  /sync/login?login=L&password=P -> 200 and a JSESSIONID cookie when L/P are the accounts it holds, else 401
 *   GET  /sync/check?timestamp=T        -> 200 ("needs sync") when the project it serves is newer than T (0 if T is "null"), else 404
 *   GET  /sync/download[?device_id=D]   -> the project zip it serves (after a login)
 *   GET  /sync/layers                   -> {"layers":[{"name":table}...]} of the survey layers it allows
 *   POST /sync/upload                   -> keeps the zip body (after a login) among the received uploads
 *   POST /sync/share                    -> keeps the multipart upload and answers its new URL part "/shared/<n>.tmap"
 *   POST /sync/share/shared/<n>.tmap    -> replaces that shared project and answers the same URL part
 * Anything else gets HTTP 404.
 *
 * By hand: java -cp target/classes standin.SyncServerStandIn [port [dir [login password]]]
 * (default 18405, a temporary folder, login "user" / "pass"); put the project to serve at <dir>/project.zip.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SyncServerStandIn {

	public static final int DEFAULT_PORT = 18405;

	private final HttpServer server;
	private final File dir;
	private final Map<String, String> accounts = new HashMap<>();
	private final List<String> sessions = Collections.synchronizedList(new ArrayList<String>());
	private final List<File> uploads = Collections.synchronizedList(new ArrayList<File>());
	private final List<String> layers = Collections.synchronizedList(new ArrayList<String>());
	private volatile long projectTimestamp;

	public SyncServerStandIn(int port, File dir) throws IOException {
		this.dir = dir;
		dir.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/sync", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void addAccount(String login, String password) {
		accounts.put(login, password);
	}

	/** The project zip served by /download, and its time (seconds) compared by /check. */
	public File getProjectFile() {
		return new File(dir, "project.zip");
	}

	public void setProjectTimestamp(long seconds) {
		projectTimestamp = seconds;
	}

	public List<String> getLayers() {
		return layers;
	}

	/** Zips received by /upload, oldest first. */
	public List<File> getUploads() {
		return new ArrayList<>(uploads);
	}

	/** The project kept under a URL part given by /share. */
	public File getShared(String urlPart) {
		return new File(dir, urlPart.replace('/', '_'));
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/sync".length());
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		boolean post = "POST".equals(ex.getRequestMethod());
		if ("/login".equals(path)) {
			String password = accounts.get(query.get("login"));
			if (password == null || !password.equals(query.get("password"))) {
				send(ex, 401, null, null);
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
			send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
		} else if ("/check".equals(path)) {
			String t = query.get("timestamp"); // "null" when the app holds no synced copy
			long since = t != null && t.matches("\\d+") ? Long.parseLong(t) : 0;
			send(ex, getProjectFile().exists() && projectTimestamp > since ? 200 : 404, null, null);
		} else if ("/download".equals(path) && loggedIn(ex) && getProjectFile().exists()) {
			send(ex, 200, "application/zip", Files.readAllBytes(getProjectFile().toPath()));
		} else if ("/layers".equals(path)) {
			StringBuilder json = new StringBuilder("{\"layers\":[");
			synchronized (layers) {
				for (int i = 0; i < layers.size(); i++) {
					json.append(i > 0 ? "," : "").append("{\"name\":\"").append(layers.get(i)).append("\"}");
				}
			}
			send(ex, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
		} else if (post && "/upload".equals(path) && loggedIn(ex)) {
			File file = new File(dir, "upload-" + uploads.size() + ".zip");
			Files.write(file.toPath(), readAll(ex.getRequestBody()));
			uploads.add(file);
			send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
		} else if (post && path.startsWith("/share")) {
			String part = path.length() > "/share".length() ? path.substring("/share".length())
					: "/shared/" + UUID.randomUUID().toString().substring(0, 8) + ".tmap";
			Files.write(getShared(part).toPath(), readAll(ex.getRequestBody()));
			send(ex, 200, "text/plain", part.getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, null, null);
		}
	}

	private boolean loggedIn(HttpExchange ex) {
		List<String> cookies = new ArrayList<>();
		for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
			if ("cookie".equalsIgnoreCase(h.getKey())) {
				cookies.addAll(h.getValue());
			}
		}
		for (String cookie : cookies) {
			for (String pair : cookie.split(";")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2 && "jsessionid".equalsIgnoreCase(kv[0]) && sessions.contains(kv[1])) {
					return true;
				}
			}
		}
		return false;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream is = in) {
			return is.readAllBytes();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
		ex.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dir = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("sync-standin").toFile();
		SyncServerStandIn s = new SyncServerStandIn(port, dir);
		s.addAccount(args.length > 3 ? args[2] : "user", args.length > 3 ? args[3] : "pass");
		s.setProjectTimestamp(System.currentTimeMillis() / 1000);
		System.out.println("Sync stand-in on http://127.0.0.1:" + s.getPort() + "/sync, files in " + dir);
	}
}
