/*
 * Builds short multi-line text blocks describing the app package and the device, for log files.
 * Lines are joined with "\n" and the last line has no trailing newline.
 */
package pl.com.norveno.android.libs.commons.content;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Short descriptions of the application and the device for log files.
 */
public final class DeviceInfoHelper {

	private static final String NEW_LINE = "\n";

	private DeviceInfoHelper() {
	}

	public static String prepareAppInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("Package: ").append(context.getPackageName()).append(NEW_LINE);
		try {
			// Flag 0 asks only for basic package info; an unknown package name replaces both
			// version lines with a single "Version: unknown" line.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			sb.append("Version name: ").append(info.versionName).append(NEW_LINE);
			sb.append("Version code: ").append(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			sb.append("Version: unknown");
		}
		return sb.toString();
	}

	public static String prepareDeviceInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("Manufacturer: ").append(Build.MANUFACTURER).append(NEW_LINE);
		sb.append("Brand: ").append(Build.BRAND).append(NEW_LINE);
		sb.append("Model: ").append(Build.MODEL).append(NEW_LINE);
		sb.append("Product: ").append(Build.PRODUCT).append(NEW_LINE);
		sb.append("Device: ").append(Build.DEVICE).append(NEW_LINE);
		// Gives a line such as "Android: 8.1.0 (API 27)".
		sb.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")");
		return sb.toString();
	}
}
