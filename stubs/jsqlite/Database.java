// Stands in for jsqlite.Database of the javasqlite JNI wrapper (ch.werner API). Hands the work on to
// org.xerial:sqlite-jdbc, with Debian's SpatiaLite extension (mod_spatialite) loaded into every connection.
package jsqlite;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;

public class Database {

	/** The SpatiaLite extension as the dynamic loader finds it. */
	public static final String SPATIALITE_EXTENSION = "mod_spatialite";

	protected Connection conn;
	private int lastError;
	private String lastErrorMessage = "not an error";

	public void open(String filename, int mode) throws Exception {
		close();
		SQLiteConfig config = new SQLiteConfig();
		config.enableLoadExtension(true);
		config.resetOpenMode(SQLiteOpenMode.CREATE);
		if ((mode & 0x4) != 0) {
			config.setOpenMode(SQLiteOpenMode.CREATE);
		}
		if ((mode & 0x2) == 0 && (mode & 0x1) != 0) {
			config.setReadOnly(true);
		}
		if ((mode & 0x20000) != 0) {
			config.setSharedCache(true);
		}
		try {
			conn = config.createConnection("jdbc:sqlite:" + filename);
			try (Statement st = conn.createStatement()) {
				st.execute("SELECT load_extension('" + SPATIALITE_EXTENSION + "')");
			}
		} catch (SQLException e) {
			conn = null;
			throw fail(e);
		}
	}

	public void close() throws Exception {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				throw fail(e);
			} finally {
				conn = null;
			}
		}
	}

	/** Runs every statement of sql; rows of queries go to cb when one is given. */
	public void exec(String sql, Callback cb) throws Exception {
		Connection c = connection();
		for (String part : split(sql)) {
			try (Statement st = c.createStatement()) {
				if (st.execute(part) && cb != null) {
					try (ResultSet rs = st.getResultSet()) {
						ResultSetMetaData md = rs.getMetaData();
						String[] names = new String[md.getColumnCount()];
						for (int i = 0; i < names.length; i++) {
							names[i] = md.getColumnName(i + 1);
						}
						cb.columns(names);
						while (rs.next()) {
							String[] row = new String[names.length];
							for (int i = 0; i < row.length; i++) {
								row[i] = rs.getString(i + 1);
							}
							if (cb.newrow(row)) {
								// A true return from newrow stops only the rows of this statement,
								// and the later statements of sql still run. sqlite3_exec differs:
								// a non-zero callback return aborts the whole call with
								// SQLITE_ABORT.
								break;
							}
						}
					}
				}
			} catch (SQLException e) {
				throw fail(e);
			}
		}
	}

	public Stmt prepare(String sql) throws Exception {
		return new Stmt(this, split(sql));
	}

	public long last_insert_rowid() {
		try (Statement st = connection().createStatement(); ResultSet rs = st.executeQuery("SELECT last_insert_rowid()")) {
			return rs.next() ? rs.getLong(1) : 0;
		} catch (java.lang.Exception e) {
			return 0;
		}
	}

	public int last_error() {
		return lastError;
	}

	public String error_message() {
		return lastErrorMessage;
	}

	Connection connection() throws Exception {
		if (conn == null) {
			throw new Exception("database not open");
		}
		return conn;
	}

	/** Turns a driver error into this API's exception and keeps its code and text for last_error/error_message. */
	Exception fail(SQLException e) {
		lastError = e.getErrorCode();
		lastErrorMessage = e.getMessage();
		return new Exception(e.getMessage(), e);
	}

	/**
	 * Splits SQL text into statements at semicolons outside quotes, comments and trigger bodies; comments and
	 * empty statements are dropped.
	 */
	static List<String> split(String sql) {
		List<String> out = new ArrayList<String>();
		StringBuilder cur = new StringBuilder();
		int n = sql.length();
		for (int i = 0; i < n; i++) {
			char ch = sql.charAt(i);
			if (ch == '\'' || ch == '"' || ch == '`' || ch == '[') {
				char end = ch == '[' ? ']' : ch;
				int j = i + 1;
				while (j < n && sql.charAt(j) != end) {
					j++;
				}
				cur.append(sql, i, Math.min(j + 1, n));
				i = j;
			} else if (ch == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
				while (i < n && sql.charAt(i) != '\n') {
					i++;
				}
				cur.append('\n');
			} else if (ch == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
				int j = sql.indexOf("*/", i + 2);
				i = j < 0 ? n : j + 1;
				cur.append(' ');
			} else if (ch == ';') {
				String s = cur.toString().trim();
				String u = s.toUpperCase();
				if (u.startsWith("CREATE") && u.matches("(?s)CREATE\\s+(TEMP\\s+|TEMPORARY\\s+)?TRIGGER.*")
						&& !u.matches("(?s).*\\bEND")) {
					cur.append(ch);
					continue;
				}
				if (s.length() > 0) {
					out.add(s);
				}
				cur.setLength(0);
			} else {
				cur.append(ch);
			}
		}
		String s = cur.toString().trim();
		if (s.length() > 0) {
			out.add(s);
		}
		return out;
	}
}
