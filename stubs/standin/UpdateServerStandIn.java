/*
 * Stands in for the app's update server and the server of the user manual (the real ones cannot be had). It
 * answers on 127.0.0.1:
 *   GET /update/versions.xml         -> <apks><apk><version_code/><app_version/><app_code/><address/></apk></apks>,
 *                                      listing its own setting of the newest version of one app code and version
 *   GET /update/<app_code>.apk       -> a placeholder file (the app opens the address in the browser)
 *   GET /manual/instrukcja_mlas.pdf  -> a plain PDF of several text pages
 * Anything else gets HTTP 404.
 *
 * By hand: java -cp target/classes standin.UpdateServerStandIn [port [newestVersionCode [appCode [appVersion]]]]
 * (default 18404, version code 1000, app code MLASPRO, app version 1).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class UpdateServerStandIn {

	public static final int DEFAULT_PORT = 18404;

	private final HttpServer server;
	private volatile int newestVersionCode;
	private final String appCode;
	private final String appVersion;

	public UpdateServerStandIn(int port, int newestVersionCode, String appCode, String appVersion) throws IOException {
		this.newestVersionCode = newestVersionCode;
		this.appCode = appCode;
		this.appVersion = appVersion;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The version code the update file offers from now on. */
	public void setNewestVersionCode(int newestVersionCode) {
		this.newestVersionCode = newestVersionCode;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		String type;
		if ("/update/versions.xml".equals(path)) {
			String base = "http://127.0.0.1:" + getPort();
			body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<apks>\n  <apk>\n    <version_code>" + newestVersionCode
					+ "</version_code>\n    <app_version>" + appVersion + "</app_version>\n    <app_code>" + appCode
					+ "</app_code>\n    <address>" + base + "/update/" + appCode + ".apk</address>\n  </apk>\n</apks>\n")
					.getBytes(StandardCharsets.UTF_8);
			type = "text/xml; charset=utf-8";
		} else if (("/update/" + appCode + ".apk").equals(path)) {
			body = ("placeholder package of " + appCode + " " + newestVersionCode).getBytes(StandardCharsets.UTF_8);
			type = "application/vnd.android.package-archive";
		} else if ("/manual/instrukcja_mlas.pdf".equals(path)) {
			body = manualPdf();
			type = "application/pdf";
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/**
	 * A plain PDF of several text pages (over 4 KB, as a real manual is: the app takes a smaller local copy for a
	 * failed download), with a correct cross-reference table.
	 */
	static byte[] manualPdf() {
		int pages = 8;
		List<String> objects = new ArrayList<>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages; i++) {
			kids.append(4 + 2 * i).append(" 0 R ");
		}
		objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		for (int i = 1; i <= pages; i++) {
			StringBuilder text = new StringBuilder("BT /F1 18 Tf 72 720 Td (Instrukcja uzytkownika, strona " + i + ") Tj /F1 11 Tf");
			for (int line = 1; line <= 12; line++) {
				text.append(" 0 -24 Td (Rozdzial ").append(i).append(", akapit ").append(line).append(": praca z mapa w terenie.) Tj");
			}
			text.append(" ET");
			objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents " + (3 + 2 * i)
					+ " 0 R /Resources << /Font << /F1 3 0 R >> >> >>");
			objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
		}
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.US_ASCII);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		int version = args.length > 1 ? Integer.parseInt(args[1]) : 1000;
		UpdateServerStandIn s = new UpdateServerStandIn(port, version, args.length > 2 ? args[2] : "MLASPRO",
				args.length > 3 ? args[3] : "1");
		System.out.println("Update stand-in on http://127.0.0.1:" + s.getPort() + "/update/versions.xml");
	}
}
