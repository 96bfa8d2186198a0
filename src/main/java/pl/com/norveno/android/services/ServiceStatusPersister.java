/*
 * Stores running flags for the importer, sync and share services, plus a share result string, in
 * one private SharedPreferences file, so the values outlive the process. Each method opens the
 * preferences itself; writes use commit, which stores the value before returning. Flags that were
 * never set read as false, and a missing result reads as null.
 */
package pl.com.norveno.android.services;

import android.content.Context;
import android.content.SharedPreferences;

public class ServiceStatusPersister {
	
	/**
	 * This is the name of the SharedPreferences file that holds every key below.
	 */
	private static final String PKG_NAME = "pl.com.norveno.android.services";
	
	private static final String IMPORTER_SERVICE_RUNNING = "importerServiceRunning";
	
	private static final String SYNC_SERVICE_RUNNING = "syncServiceRunning";
	
	private static final String SHARE_SERVICE_RUNNING = "shareServiceRunning";
	private static final String SHARE_SERVICE_RESULT = "shareServiceResult";
	
	public static void setImporterServiceRunning(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously on the calling thread, so a read right after this sees the
		// new value.
		preferences.edit().putBoolean(IMPORTER_SERVICE_RUNNING, true).commit();
	}
	
	public static void setImporterServiceStopped(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(IMPORTER_SERVICE_RUNNING, false).commit();
	}
	
	public static boolean isImporterServiceRunning(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		// Reads false if the flag was never written.
		return preferences.getBoolean(IMPORTER_SERVICE_RUNNING, false);
	}
	
	public static void setSyncServiceRunning(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(SYNC_SERVICE_RUNNING, true).commit();
	}
	
	public static void setSyncServiceStopped(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(SYNC_SERVICE_RUNNING, false).commit();
	}
	
	public static boolean isSyncServiceRunning(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		// Reads false if the sync flag was never written.
		return preferences.getBoolean(SYNC_SERVICE_RUNNING, false);
	}
	
	public static void setShareServiceRunning(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(SHARE_SERVICE_RUNNING, true).commit();
	}
	
	public static void setShareServiceStopped(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(SHARE_SERVICE_RUNNING, false).commit();
	}
	
	public static boolean isShareServiceRunning(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		// Reads false if the share flag was never written.
		return preferences.getBoolean(SHARE_SERVICE_RUNNING, false);
	}
	
	public static void saveShareServiceResult(Context context, String result) {
		SharedPreferences preferences = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		// Passing a null result removes the key, so a later read returns null.
		preferences.edit().putString(SHARE_SERVICE_RESULT, result).commit();
	}
	
	public static String getShareServiceResult(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		// Returns null if no result has been saved.
		return preferences.getString(SHARE_SERVICE_RESULT, null);
	}
	
}
