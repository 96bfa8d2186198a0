/*
 * Maps an SQLite exception to a JSqliteError by lower-casing its message and looking for known
 * phrases, either the plain error text or the result-code name; the checks run in order and the
 * first match wins.
 */
package pl.com.norveno.android.amldata;

import java.util.Locale;

/**
 * Tells from the message of an SQLite error which known error it is.
 */
public class JSqliteExceptionParser {

	private JSqliteExceptionParser() {
	}

	public static JSqliteError parse(jsqlite.Exception e) {
		// A null message becomes empty and so ends as UNKNOWN; the English locale keeps
		// lower-casing independent of the device language.
		String message = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ENGLISH);
		if (message.contains("primary key must be unique") || message.contains("unique constraint failed")
				|| message.contains("sqlite_constraint_primarykey") || message.contains("sqlite_constraint_unique")) {
			return JSqliteError.PRIMARY_KEY_MUST_BE_UNIQUE;
		}
		if (message.contains("database disk image is malformed") || message.contains("sqlite_corrupt")) {
			return JSqliteError.DATABASE_DISK_IMAGE_IS_MALFORMED;
		}
		if (message.contains("database is locked") || message.contains("sqlite_busy")) {
			return JSqliteError.DATABASE_IS_LOCKED;
		}
		return JSqliteError.UNKNOWN;
	}
}
