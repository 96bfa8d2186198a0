/*
 * Stands in for the SILP forest data server that amldata.silp.MLasForestryService talks to (the real one cannot
 * be had). It holds its own small forest district (database "n0102prod", forest district 01-02 with two
 * forestries, their compartments and subareas as EPSG:2180 polygons, and their SILP description rows) and answers
 * on 127.0.0.1:
 *   POST /silp/forestries  {"login","pass","dbName"}  -> {"forestries":[{"address","name"},...]}
 *   POST /silp/project     {..., "fromDate","toDate","layers":[],"dataOptions":[],"forestries":[]}
 *                          -> {"link":"http://127.0.0.1:<port>/silp/package/<name>.zip"}
 *   GET  /silp/package/<name>.zip -> the project package: a "<name>.mlas" marker, SILP.db and the shapefiles
 *                          (nadl_pol, les_pol, oddz_pol, wydz_pol) of the chosen forestries.
 * A wrong login, password or database gets HTTP 403. Packages are built with SpatiaLite (ExportSHP), so the JVM
 * needs SPATIALITE_SECURITY=relaxed. The SILP.db tables follow src/main/assets/sql/forest_num_schema.sql.
 *
 * By hand: SPATIALITE_SECURITY=relaxed java -cp target/classes:<sqlite-jdbc.jar> standin.SilpServerStandIn [port]
 * (default 18403; login and password "silp").
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jsqlite.Database;
import jsqlite.Stmt;
import jsqlite.VectorDatabase;

public class SilpServerStandIn {

	public static final int DEFAULT_PORT = 18403;
	public static final String DB_NAME = "n0102prod";
	public static final String[][] FORESTRIES = { { "01-02-1-01", "Leśnictwo Dąbrowa" },
			{ "01-02-1-02", "Leśnictwo Brzozów" } };
	/** int_num base of forest district 01-02, as the import computes it from adress_forest. */
	public static final long INT_NUM_BASE = 10000000000L * 102;
	private static final String[] LAYERS = { "nadl_pol", "les_pol", "oddz_pol", "wydz_pol" };

	private final HttpServer server;
	private final String login;
	private final String pass;
	private final File workDir;
	private final File forestDb;
	private final File schemaFile;
	private int packageCount;

	/** Serves on 127.0.0.1:port (0 takes a free one) with the given account; schemaFile is forest_num_schema.sql. */
	public SilpServerStandIn(int port, String login, String pass, File schemaFile) throws IOException {
		this.login = login;
		this.pass = pass;
		this.schemaFile = schemaFile;
		workDir = Files.createTempDirectory("silp-standin").toFile();
		forestDb = new File(workDir, "forest.sqlite");
		try {
			buildForest();
		} catch (jsqlite.Exception e) {
			throw new IOException("forest data: " + e.getMessage(), e);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/silp/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		SilpServerStandIn s = new SilpServerStandIn(port, "silp", "silp",
				new File("src/main/assets/sql/forest_num_schema.sql"));
		System.out.println("SILP stand-in on http://127.0.0.1:" + s.getPort() + " database " + DB_NAME);
	}

	// ------------------------------------------------------------ own data

	/** Forest address of a compartment (subarea null) or subarea: range, compartment in 6 places, subarea. */
	static String address(String range, int compartment, String subarea) {
		return String.format("%s-%-6d-%s", range, compartment, subarea == null ? "" : subarea).trim();
	}

	/** The district's geometry: forestry i is 2000 x 1000 m, its compartments halves, their subareas halves. */
	private void buildForest() throws jsqlite.Exception {
		VectorDatabase db = new VectorDatabase();
		db.openOrCreate(forestDb.getAbsolutePath(), 6);
		try {
			db.spatialite_create();
			for (String layer : LAYERS) {
				db.exec("CREATE TABLE " + layer + " (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, adr_les TEXT, nzw_les TEXT,"
						+ " nzw_nadl TEXT, id_adres TEXT, arodes_int_num INTEGER, map_tsl TEXT, map_spec TEXT)", null);
				db.exec("SELECT AddGeometryColumn('" + layer + "', 'Geometry', 2180, 'MULTIPOLYGON', 'XY')", null);
			}
			double x0 = 500000, y0 = 400000;
			insert(db, "nadl_pol", "01-02", null, "Nadleśnictwo Próbne", 0, x0, y0, x0 + 4000, y0 + 1000, null, null);
			int arod = 0;
			for (int f = 0; f < FORESTRIES.length; f++) {
				double fx = x0 + f * 2000;
				insert(db, "les_pol", FORESTRIES[f][0], FORESTRIES[f][1], null, 0, fx, y0, fx + 2000, y0 + 1000, null, null);
				for (int c = 1; c <= 2; c++) {
					int compartment = f * 2 + c;
					double cx = fx + (c - 1) * 1000;
					insert(db, "oddz_pol", address(FORESTRIES[f][0], compartment, null), null, null, ++arod, cx, y0,
							cx + 1000, y0 + 1000, null, null);
					for (int s = 0; s < 2; s++) {
						double sx = cx + s * 500;
						insert(db, "wydz_pol", address(FORESTRIES[f][0], compartment, s == 0 ? "a" : "b"), null, null,
								++arod, sx, y0, sx + 500, y0 + 1000, s == 0 ? "Ws" : "Bw", s == 0 ? "SO" : "DB");
					}
				}
			}
		} finally {
			db.close();
		}
	}

	private static void insert(Database db, String layer, String adr, String nzwLes, String nzwNadl, int arod,
			double minX, double minY, double maxX, double maxY, String tsl, String spec) throws jsqlite.Exception {
		Stmt st = db.prepare("INSERT INTO " + layer + " (adr_les, nzw_les, nzw_nadl, id_adres, arodes_int_num, map_tsl,"
				+ " map_spec, Geometry) VALUES (?, ?, ?, ?, ?, ?, ?, CastToMulti(BuildMbr(?, ?, ?, ?, 2180)))");
		try {
			st.bind(1, adr);
			st.bind(2, nzwLes);
			st.bind(3, nzwNadl);
			// as text: SpatiaLite's ExportSHP cannot write numbers of 13 digits into a DBF
			st.bind(4, String.valueOf(arod == 0 ? 0 : INT_NUM_BASE + arod));
			st.bind(5, arod);
			st.bind(6, tsl);
			st.bind(7, spec);
			st.bind(8, minX);
			st.bind(9, minY);
			st.bind(10, maxX);
			st.bind(11, maxY);
			st.step();
		} finally {
			st.close();
		}
	}

	// ------------------------------------------------------------ packages

	/** Builds the package for the request and returns its file. */
	private File buildPackage(List<String> layers, List<String> options, List<String> forestries, String toDate)
			throws IOException, jsqlite.Exception {
		String name;
		synchronized (this) {
			name = "silp_" + DB_NAME + "_" + (++packageCount);
		}
		File dir = new File(workDir, name);
		dir.mkdirs();
		Files.write(new File(dir, name + ".mlas").toPath(), (DB_NAME + "\n").getBytes(StandardCharsets.UTF_8));
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < forestries.size(); i++) {
			in.append(i > 0 ? ", ?" : "?");
		}
		VectorDatabase db = new VectorDatabase();
		db.openOrCreate(new File(workDir, name + ".sqlite").getAbsolutePath(), 6);
		try {
			db.spatialite_create();
			db.attach_other_db(forestDb.getAbsolutePath());
			for (String layer : LAYERS) {
				if (!layers.isEmpty() && !layers.contains(layer)) {
					continue;
				}
				String where = layer.equals("nadl_pol") ? "" : " WHERE substr(adr_les, 1, 10) IN (" + in + ")";
				Stmt st = db.prepare("CREATE TABLE " + layer + " AS SELECT * FROM other." + layer + where);
				try {
					for (int i = 0; i < forestries.size() && !where.isEmpty(); i++) {
						st.bind(i + 1, forestries.get(i));
					}
					st.step();
				} finally {
					st.close();
				}
				db.exec("SELECT RecoverGeometryColumn('" + layer + "', 'Geometry', 2180, 'MULTIPOLYGON', 'XY')", null);
				if (!db.createShapeFiles(layer, "CP1250", dir, null)) {
					throw new IOException("shapefile " + layer + " not written");
				}
			}
			db.detach_other_db();
		} finally {
			db.close();
		}
		writeSilpDb(new File(dir, "SILP.db"), options, forestries, toDate);
		File zip = new File(workDir, name + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File f : dir.listFiles()) {
				out.putNextEntry(new ZipEntry(f.getName()));
				Files.copy(f.toPath(), out);
				out.closeEntry();
			}
		}
		return zip;
	}

	/** SILP.db: every SILP table, with the description of the chosen forestries' compartments and subareas. */
	private void writeSilpDb(File file, List<String> options, List<String> forestries, String toDate)
			throws IOException, jsqlite.Exception {
		Database db = new Database();
		db.open(file.getAbsolutePath(), 6);
		try {
			for (String line : Files.readAllLines(schemaFile.toPath(), StandardCharsets.UTF_8)) {
				if (!line.startsWith("--") && line.endsWith(";")) {
					db.exec(line, null);
				}
			}
			boolean description = options.isEmpty() || options.contains("") || options.contains("ewidencja");
			boolean plans = options.contains("plany");
			int planYear = Math.abs(toDate == null || toDate.isEmpty() ? 2024 : Integer.parseInt(toDate));
			for (String[] forestry : FORESTRIES) {
				if (!forestries.contains(forestry[0])) {
					continue;
				}
				exec(db, "INSERT INTO f_forest_range (f_range_adress, forest_range_name) VALUES (?, ?)", forestry[0],
						forestry[1]);
			}
			if (!description) {
				return;
			}
			Stmt st = db.prepare("ATTACH DATABASE ? AS forest");
			try {
				st.bind(1, forestDb.getAbsolutePath());
				st.step();
			} finally {
				st.close();
			}
			Stmt rows = db.prepare("SELECT arodes_int_num, adr_les, 'ODDZ' FROM forest.oddz_pol UNION ALL"
					+ " SELECT arodes_int_num, adr_les, 'WYDZIEL' FROM forest.wydz_pol ORDER BY 1");
			List<Object[]> arodes = new ArrayList<Object[]>();
			try {
				while (rows.step()) {
					if (forestries.contains(rows.column_string(1).substring(0, 10))) {
						arodes.add(new Object[] { rows.column_int(0), rows.column_string(1), rows.column_string(2) });
					}
				}
			} finally {
				rows.close();
			}
			for (Object[] a : arodes) {
				int arod = (Integer) a[0];
				exec(db, "INSERT INTO f_arodes (arodes_int_num, adress_forest, arodes_typ_cd, order_key) VALUES (?, ?, ?, ?)",
						arod, a[1], a[2], arod);
				if ("WYDZIEL".equals(a[2])) {
					exec(db, "INSERT INTO f_subarea (arodes_int_num, sub_area, area_type_cd, site_type_cd) VALUES (?, ?, ?, ?)",
							arod, 5.0, "D-STAN", arod % 2 == 0 ? "BMśw" : "LMśw");
					exec(db, "INSERT INTO f_arod_storey (arodes_int_num, storey_cd, storey_rank_order) VALUES (?, ?, ?)",
							arod, "DRZEW", 1);
					exec(db, "INSERT INTO f_storey_species (arodes_int_num, storey_cd, species_cd, species_rank_order,"
							+ " species_age, volume) VALUES (?, ?, ?, ?, ?, ?)", arod, "DRZEW", arod % 2 == 0 ? "DB" : "SO",
							1, 40 + arod, 250.0);
					if (plans) {
						exec(db, "INSERT INTO f_object_measures (plan_pos, object_ref, plan_year, measure_cd) VALUES (?, ?, ?, ?)",
								"P" + arod, arod, planYear, "TW");
					}
				}
			}
		} finally {
			db.close();
		}
	}

	private static void exec(Database db, String sql, Object... args) throws jsqlite.Exception {
		Stmt st = db.prepare(sql);
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof Integer) {
					st.bind(i + 1, (Integer) args[i]);
				} else if (args[i] instanceof Double) {
					st.bind(i + 1, (Double) args[i]);
				} else {
					st.bind(i + 1, (String) args[i]);
				}
			}
			st.step();
		} finally {
			st.close();
		}
	}

	// ------------------------------------------------------------ HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/silp/package/")) {
				File f = new File(workDir, new File(path).getName());
				if (!f.isFile() || !f.getName().endsWith(".zip")) {
					reply(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
					return;
				}
				reply(ex, 200, "application/zip", Files.readAllBytes(f.toPath()));
				return;
			}
			if (!"POST".equals(ex.getRequestMethod())) {
				reply(ex, 405, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String body = read(ex.getRequestBody());
			if (!login.equals(field(body, "login")) || !pass.equals(field(body, "pass"))
					|| !DB_NAME.equals(field(body, "dbName"))) {
				reply(ex, 403, "application/json", "{\"error\":\"access denied\"}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String answer;
			if (path.equals("/silp/forestries")) {
				StringBuilder sb = new StringBuilder("{\"forestries\":[");
				for (int i = 0; i < FORESTRIES.length; i++) {
					sb.append(i > 0 ? "," : "").append("{\"address\":\"").append(FORESTRIES[i][0])
							.append("\",\"name\":\"").append(FORESTRIES[i][1]).append("\"}");
				}
				answer = sb.append("]}").toString();
			} else if (path.equals("/silp/project")) {
				File zip = buildPackage(array(body, "layers"), array(body, "dataOptions"), array(body, "forestries"),
						field(body, "toDate"));
				answer = "{\"link\":\"http://127.0.0.1:" + getPort() + "/silp/package/" + zip.getName() + "\"}";
			} else {
				reply(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
				return;
			}
			reply(ex, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			reply(ex, 500, "application/json", ("{\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}")
					.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;) {
			buf.write(chunk, 0, n);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	/** A string field of the flat JSON request, or null. */
	static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? unescape(m.group(1)) : null;
	}

	/** The strings of an array field of the request (empty when missing). */
	static List<String> array(String json, String name) {
		List<String> out = new ArrayList<String>();
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\\[(.*?)\\]").matcher(json);
		if (m.find()) {
			Matcher s = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(m.group(1));
			while (s.find()) {
				out.add(unescape(s.group(1)));
			}
		}
		return out;
	}

	private static String unescape(String s) {
		return s.replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\");
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
