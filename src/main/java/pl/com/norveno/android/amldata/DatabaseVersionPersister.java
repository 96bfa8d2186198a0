package pl.com.norveno.android.amldata;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and removes the database version kept in shared preferences.
 */
public class DatabaseVersionPersister {

	private static final String PKG_NAME = "pl.com.norveno.android.amldb";
	private static final String DB_VERSION_KEY = "dbVersion";

	/**
	 * Retrieves currently stored version of the database
	 * 
	 * @return currently stored version of the database
	 */
	public static final int getOldDatabaseVersion(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PKG_NAME,
				Context.MODE_PRIVATE);
		// Returns 0 when no version is stored.
		return sharedPreferences.getInt(DB_VERSION_KEY, 0);
	}

	public static final void removeCurrentDatabaseVersionFromSharedPreferences(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PKG_NAME,
				Context.MODE_PRIVATE);
		// commit() writes synchronously and blocks the calling thread until the write is done.
		sharedPreferences.edit().remove(DB_VERSION_KEY).commit();
	}
}
