package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

import java.io.File;

/**
 * The application's own root directory.
 */
public final class ContextFileHelper {

	private ContextFileHelper() {
	}

	/**
	 * @param external true for the application's directory on external storage (falling back to
	 *                 internal storage when none is mounted), false for internal storage
	 */
	public static File getRootDir(Context context, boolean external) {
		File dir = null;
		if (external) {
			dir = context.getExternalFilesDir(null);
		}
		if (dir == null) {
			dir = context.getFilesDir();
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
