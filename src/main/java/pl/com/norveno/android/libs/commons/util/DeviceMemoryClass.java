package pl.com.norveno.android.libs.commons.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * The per-application memory budget of the device (ActivityManager.getMemoryClass, in megabytes),
 * read once by initInstance and used to size the bitmap caches.
 */
public class DeviceMemoryClass {

	private static DeviceMemoryClass instance;

	private final int memoryClass;

	private DeviceMemoryClass(int memoryClass) {
		this.memoryClass = memoryClass;
	}

	public static synchronized void initInstance(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		instance = new DeviceMemoryClass(am.getMemoryClass());
	}

	/**
	 * initInstance must have run before, or this returns null.
	 */
	public static synchronized DeviceMemoryClass getInstance() {
		return instance;
	}

	/**
	 * @return the memory class in megabytes
	 */
	public int getMemoryClass() {
		return memoryClass;
	}

	/**
	 * @return the given percentage of the memory class, in bytes; 25 percent of 128 MB gives
	 *         33554432
	 */
	public int getPercentageCacheSize(int percents) {
		return (int) ((long) memoryClass * 1024L * 1024L * percents / 100L);
	}
}
