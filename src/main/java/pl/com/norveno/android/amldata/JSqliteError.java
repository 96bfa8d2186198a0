package pl.com.norveno.android.amldata;

/**
 * SQLite errors the data import tells apart.
 */
public enum JSqliteError {
	PRIMARY_KEY_MUST_BE_UNIQUE, DATABASE_DISK_IMAGE_IS_MALFORMED, DATABASE_IS_LOCKED, UNKNOWN
}
