/*
 * Prepares the application and device description texts once, at construction, from package info,
 * the registered release and the build fields. Then, for each uncaught exception, it writes those
 * texts with the thread name and stack trace to a crash_<yyyyMMdd_HHmmss>.mlasLog file in the logs
 * folder of the current project, and passes the exception to the handler it replaced. A failure
 * while writing is only logged, so the previous handler still runs.
 */
package pl.com.norveno.android.libs.mlas.commons;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.mlas.MLasApplication;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Writes an uncaught exception to projects/<project>/logs/<time>.mlasLog (the crash-report dialog
 * offers these files on the next start), then hands the exception on to the previous handler.
 */
public class AppUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final String TAG = AppUncaughtExceptionHandler.class.getSimpleName();

	public final String appFullName;
	public final String appDescription;
	public final String deviceDescription;

	private final Thread.UncaughtExceptionHandler previousHandler;

	public AppUncaughtExceptionHandler(MLasApplication application, Thread.UncaughtExceptionHandler previousHandler) {
		this.previousHandler = previousHandler;
		// These defaults are kept when package info is not found: an empty version name and code
		// 0.
		String versionName = "";
		int versionCode = 0;
		try {
			PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package info not found", e);
		}
		// Without a registered release the package name is used, so appFullName becomes the
		// package name, a space and the version name.
		String releaseName = AppRelease.wasVersionRegistered() ? AppRelease.getVersion().name : application.getPackageName();
		appFullName = releaseName + " " + versionName;
		appDescription = String.format(Locale.ENGLISH, "%s\nversion: %s (%d)\npackage: %s\n", releaseName, versionName,
				versionCode, application.getPackageName());
		deviceDescription = String.format(Locale.ENGLISH, "device: %s %s (%s)\nAndroid: %s (API %d)\n", Build.MANUFACTURER,
				Build.MODEL, Build.DEVICE, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			writeLog(thread, ex);
		} catch (Throwable t) {
			Log.e(TAG, "Cannot write crash log", t);
		}
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}

	private void writeLog(Thread thread, Throwable ex) throws Exception {
		AppProperties props = AppProperties.getInstance();
		// With no properties or no projects path there is nowhere to write, so no file is made.
		if (props == null || props.getProjectsPath() == null) {
			return;
		}
		File dir = new File(new File(props.getProjectsPath(), props.getCurrentProjectName()), "logs");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return;
		}
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
		PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash_" + time + ".mlasLog")));
		try {
			out.println(appDescription);
			out.println(deviceDescription);
			out.println("thread: " + thread.getName());
			ex.printStackTrace(out);
		} finally {
			out.close();
		}
	}
}
