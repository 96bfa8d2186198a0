// Stands in for jsqlite.Stmt of the javasqlite JNI wrapper: a prepared statement over sqlite-jdbc. As in the
// original, prepare() moves on to the next statement of a multi-statement SQL text.
package jsqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

public class Stmt {
	private final Database db;
	private final List<String> parts;
	private int index;
	private PreparedStatement ps;
	private ResultSet rs;
	private boolean executed;
	/** A query stepped past its last row: as sqlite3_step does since 3.6.23.1, the next step() runs it again. */
	private boolean done;
	/** Parameters given a value; as in SQLite, one never bound is NULL. */
	private boolean[] bound;

	Stmt(Database db, List<String> parts) throws Exception {
		this.db = db;
		this.parts = parts;
		if (parts.isEmpty()) {
			throw new Exception("empty SQL statement");
		}
		open();
	}

	private void open() throws Exception {
		try {
			ps = db.connection().prepareStatement(parts.get(index));
			bound = new boolean[ps.getParameterMetaData().getParameterCount() + 1];
		} catch (SQLException e) {
			throw db.fail(e);
		}
		rs = null;
		executed = false;
	}

	/** Moves to the next statement of the SQL text; false when there is none. */
	public boolean prepare() throws Exception {
		closeStatement();
		if (index + 1 >= parts.size()) {
			return false;
		}
		index++;
		open();
		return true;
	}

	public boolean step() throws Exception {
		try {
			if (!executed || done) {
				executed = true;
				done = false;
				for (int i = 1; i < bound.length; i++) {
					if (!bound[i]) {
						ps.setNull(i, Types.NULL);
					}
				}
				if (!ps.execute()) {
					// A statement that yields no rows runs only once here, and later step() calls
					// return false without running it again until reset(). sqlite3_step differs:
					// after a statement is done, the next step resets it and runs it again.
					return false;
				}
				rs = ps.getResultSet();
			}
			done = rs != null && !rs.isClosed() && !rs.next();
			return rs != null && !rs.isClosed() && !done;
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	public void reset() throws Exception {
		closeResult();
		executed = false;
	}

	public void clear_bindings() throws Exception {
		try {
			ps.clearParameters();
			bound = new boolean[bound.length];
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	public void close() throws Exception {
		closeStatement();
	}

	public void bind(int pos, String value) throws Exception {
		try {
			ps.setString(pos, value);
			bound[pos] = true;
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	public void bind(int pos, int value) throws Exception {
		try {
			ps.setInt(pos, value);
			bound[pos] = true;
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	public void bind(int pos, long value) throws Exception {
		try {
			ps.setLong(pos, value);
			bound[pos] = true;
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	public void bind(int pos, double value) throws Exception {
		try {
			ps.setDouble(pos, value);
			bound[pos] = true;
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	public void bind(int pos, byte[] value) throws Exception {
		try {
			ps.setBytes(pos, value);
			bound[pos] = true;
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	/** Binds NULL. */
	public void bind(int pos) throws Exception {
		try {
			ps.setNull(pos, Types.NULL);
			bound[pos] = true;
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	public String column_string(int col) throws Exception {
		try {
			return rs.getString(col + 1);
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	public int column_int(int col) throws Exception {
		try {
			return rs.getInt(col + 1);
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	public long column_long(int col) throws Exception {
		try {
			return rs.getLong(col + 1);
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	public double column_double(int col) throws Exception {
		try {
			return rs.getDouble(col + 1);
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	public byte[] column_bytes(int col) throws Exception {
		try {
			return rs.getBytes(col + 1);
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	public Object column(int col) throws Exception {
		try {
			return rs.getObject(col + 1);
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	public int column_count() throws Exception {
		try {
			ResultSetMetaData md = rs != null ? rs.getMetaData() : ps.getMetaData();
			return md == null ? 0 : md.getColumnCount();
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	public String column_name(int col) throws Exception {
		try {
			ResultSetMetaData md = rs != null ? rs.getMetaData() : ps.getMetaData();
			return md.getColumnName(col + 1);
		} catch (SQLException e) {
			throw db.fail(e);
		}
	}

	private void closeResult() {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException ignored) {
			}
			rs = null;
		}
	}

	private void closeStatement() throws Exception {
		closeResult();
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
				throw db.fail(e);
			} finally {
				ps = null;
			}
		}
	}
}
