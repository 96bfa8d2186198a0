/*
 * Stands in for the app's update server and the server of the user manual (the real ones cannot be had). It
 * answers on 127.0.0.1:
 *   GET /update/versions.xml         -> <apks><apk><version_code/><app_version/><app_code/><address/></apk></apks>,
 *                                      listing its own setting of the newest version of one app code and version
 *   GET /update/<app_code>.apk       -> a placeholder file (the app opens the address in the browser)
 *   GET /manual/instrukcja_mlas.pdf  -> a one-page PDF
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

	/** A minimal one-page PDF with the manual's title, with a correct cross-reference table. */
	static byte[] manualPdf() {
		String text = "BT /F1 18 Tf 72 720 Td (Instrukcja uzytkownika) Tj ET";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = pdf.length();
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int xref = pdf.length();
		pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
		for (int offset : offsets) {
			pdf.append(String.format("%010d 00000 n \n", offset));
		}
		pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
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
