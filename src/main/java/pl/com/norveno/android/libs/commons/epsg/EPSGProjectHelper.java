package pl.com.norveno.android.libs.commons.epsg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Keeps a project's EPSG code in a small text file (the project's "prj" file) holding just the
 * number.
 */
public final class EPSGProjectHelper {

	private static final String TAG = EPSGProjectHelper.class.getSimpleName();

	private EPSGProjectHelper() {
	}

	/**
	 * @return the code in the file, or 0 when the file is missing or holds no number
	 */
	public static int readProjectEpsg(File file) {
		if (file == null || !file.isFile()) {
			return 0;
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line = reader.readLine();
				return line == null ? 0 : Integer.parseInt(line.trim());
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "Cannot read project EPSG from " + file + ": " + e.getMessage());
		} catch (NumberFormatException e) {
			Log.e(TAG, "No EPSG code in " + file);
		}
		return 0;
	}

	/**
	 * @return true when the file was written
	 */
	public static boolean writeProjectEpsg(int epsg, File file) {
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			Writer writer = new FileWriter(file, false);
			try {
				writer.write(String.valueOf(epsg));
			} finally {
				writer.close();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Cannot write project EPSG to " + file + ": " + e.getMessage());
			return false;
		}
	}
}
