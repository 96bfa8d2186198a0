/*
 * Stands in for an NTRIP caster (the real correction services cannot be had). It answers on 127.0.0.1 the
 * source-table request an NTRIP client sends ("GET / HTTP/1.0" or "GET /sourcetable.txt HTTP/1.0", with or
 * without Basic authorization) with "SOURCETABLE 200 OK", its own list of STR lines and "ENDSOURCETABLE".
 * It serves no corrections: any request gets the table.
 *
 * By hand: java -cp target/classes standin.NtripCasterStandIn [port] (default 18205).
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class NtripCasterStandIn implements AutoCloseable {

	public static final int DEFAULT_PORT = 18205;

	/** The caster's services: mount point, identifier, format, ..., latitude, longitude, ... */
	public static final String[] SOURCES = {
			"STR;WARS_RTCM3;Warszawa;RTCM 3.1;1004(1),1012(1);2;GPS+GLO;ASG-EUPOS;POL;52.22;21.01;1;0;sNTRIP;none;B;N;9600;",
			"STR;KRAK_RTCM3;Krakow;RTCM 3.1;1004(1),1012(1);2;GPS+GLO;ASG-EUPOS;POL;50.06;19.94;1;0;sNTRIP;none;B;N;9600;",
			"STR;GDAN_RTCM3;Gdansk;RTCM 3.1;1004(1),1012(1);2;GPS+GLO;ASG-EUPOS;POL;54.35;18.65;1;0;sNTRIP;none;B;N;9600;" };

	private final ServerSocket server;

	public NtripCasterStandIn(int port) throws IOException {
		server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "ntrip-caster-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
				String line;
				while ((line = in.readLine()) != null && !line.isEmpty()) {
					// request line and headers
				}
				StringBuilder table = new StringBuilder("SOURCETABLE 200 OK\r\nServer: NTRIP caster stand-in\r\n\r\n");
				for (String source : SOURCES) {
					table.append(source).append("\r\n");
				}
				table.append("ENDSOURCETABLE\r\n");
				OutputStream out = socket.getOutputStream();
				out.write(table.toString().getBytes(StandardCharsets.US_ASCII));
				out.flush();
			} catch (IOException e) {
				// closed, or the client went away
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		new NtripCasterStandIn(port);
		System.out.println("NTRIP caster stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
