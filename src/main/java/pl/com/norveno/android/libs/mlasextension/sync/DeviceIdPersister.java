/*
 * Stores a device ID and the app version it was saved with as one pair in a private
 * shared-preferences file, and reads each back on its own.
 */
package pl.com.norveno.android.libs.mlasextension.sync;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceIdPersister {
	private static final String PKG_NAME = "pl.com.norveno.android.device_id";
	private static final String DEVICE_ID_KEY = "deviceId";
	private static final String APP_VERSION_KEY = "appVersion";
	
	/**
	 * commit() writes both values in one synchronous edit, so a later read sees the ID and version
	 * together.
	 */
	public static void persist(Context context, String deviceId, int appVersion) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
		sharedPreferences.edit().putString(DEVICE_ID_KEY, deviceId).putInt(APP_VERSION_KEY, appVersion).commit();
	}
	
	public static String getDeviceId(Context context) {
		return context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE).getString(DEVICE_ID_KEY, "");
	}
	
	public static int getAppVersion(Context context) {
		// Returns Integer.MIN_VALUE when nothing has been persisted yet.
		return context.getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE).getInt(APP_VERSION_KEY, Integer.MIN_VALUE);
	}
}
