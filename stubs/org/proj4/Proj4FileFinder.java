// Stand-in for org.proj4.Proj4FileFinder of the PROJ.4 JNI binding (not served by any Maven
// registry). The transformations themselves run on org.locationtech.proj4j; this class only keeps
// the folders where PROJ.4 support files (such as the "epsg" init file) are looked up.
package org.proj4;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Proj4FileFinder {

	private static final List<String> folders = new ArrayList<String>();

	/**
	 * Adds a folder to search for PROJ.4 support files.
	 */
	public static synchronized void registerFileFinder(String folder) {
		if (!folders.contains(folder)) {
			folders.add(folder);
		}
	}

	/**
	 * The full path of the named file in the first registered folder that holds it; the bare name
	 * when none does (as PROJ.4 answers for a file it cannot find).
	 */
	public static synchronized String findFilePath(String name) {
		for (String folder : folders) {
			File file = new File(folder, name);
			if (file.isFile()) {
				return file.getAbsolutePath();
			}
		}
		return name;
	}
}
