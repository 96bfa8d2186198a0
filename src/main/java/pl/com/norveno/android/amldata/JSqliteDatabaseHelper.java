package pl.com.norveno.android.amldata;

import jsqlite.Database;
import jsqlite.Stmt;

/**
 * Small SQL chores on the data database: attaching another database file under an alias, the last inserted row
 * id, whether a row with a value exists.
 */
public class JSqliteDatabaseHelper {

	private JSqliteDatabaseHelper() {
	}

	public static void attachDatabase(AMLDatabase db, String path, String alias) throws jsqlite.Exception {
		Stmt st = db.prepare("ATTACH DATABASE ? AS " + alias);
		try {
			st.bind(1, path);
			st.step();
		} finally {
			st.close();
		}
	}

	/** Detaches the alias; an SQLite error comes as IllegalStateException with the error as its cause. */
	public static void detachDatabase(AMLDatabase db, String alias) {
		try {
			db.exec("DETACH DATABASE " + alias, null);
		} catch (jsqlite.Exception e) {
			throw new IllegalStateException("Cannot detach " + alias + ": " + e.getMessage(), e);
		}
	}

	public static Long selectLastInsertRowId(Database db) throws jsqlite.Exception {
		Stmt st = db.prepare("SELECT last_insert_rowid()");
		try {
			return st.step() ? Long.valueOf(st.column_long(0)) : null;
		} finally {
			st.close();
		}
	}

	public static boolean existsRecordInTable(AMLDatabase db, String table, String column, int value) {
		try {
			Stmt st = db.prepare("SELECT 1 FROM \"" + table.replace("\"", "\"\"") + "\" WHERE \""
					+ column.replace("\"", "\"\"") + "\"=? LIMIT 1");
			try {
				st.bind(1, value);
				return st.step();
			} finally {
				st.close();
			}
		} catch (jsqlite.Exception e) {
			return false;
		}
	}
}
