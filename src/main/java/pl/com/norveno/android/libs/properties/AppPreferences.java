/*
 * Wraps the application context to hand out private-mode SharedPreferences, by default those of
 * the name given at creation, plus the app cache directory. getInstance builds a new wrapper on
 * each call.
 */
package pl.com.norveno.android.libs.properties;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public final class AppPreferences {

	private static final int DEFAULT_MODE = Context.MODE_PRIVATE;
	private final String prefsName;
	private Context appCtx;
	
	private AppPreferences(Context ctx, String prefsName) {
		this.prefsName = prefsName;
		// A null or empty default name is rejected up front, while getShared(String) rejects only
		// null and accepts an empty name.
		if (StringUtils.isNullOrEmpty(this.prefsName)) {
			throw new IllegalArgumentException("Preferences name is required");
		}
		// Holding the application context rather than the passed one keeps the wrapper from
		// holding on to an activity that created it.
		this.appCtx = getApplicationContext(ctx);
	}

	private static Context getApplicationContext(Context ctx) {
		return ctx.getApplicationContext();
	}

	public static AppPreferences getInstance(Context ctx, String prefsName) {
		return new AppPreferences(ctx, prefsName);
	}

	public SharedPreferences getShared() {
		return getShared(prefsName);
	}
	
	public SharedPreferences getShared(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Name cannot be null value");
		}

	    return appCtx.getSharedPreferences(name, DEFAULT_MODE);
	}
	
	public File getCacheDir() {
		return appCtx.getCacheDir();
	}
}
