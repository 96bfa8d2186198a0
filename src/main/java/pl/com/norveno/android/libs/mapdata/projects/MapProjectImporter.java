package pl.com.norveno.android.libs.mapdata.projects;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a project package (a zip of vectors.sqlite, meta_db.sqlite, rasters*.sqlite, prj,
 * media/, timestamp) into a folder.
 */
public class MapProjectImporter {

	private static final int BUFFER_SIZE = 8192;

	/**
	 * Extracts every entry into targetDir. Entries under a top folder named after the project
	 * ("name/meta_db.sqlite") lose that folder. An entry that would land outside targetDir, or a
	 * package that cannot be read, throws IllegalStateException.
	 */
	public static void extract(File projectPackage, String projectName, File targetDir) {
		String prefix = projectName + "/";
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			String root = targetDir.getCanonicalPath();
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(projectPackage)));
			try {
				ZipEntry entry;
				while ((entry = zis.getNextEntry()) != null) {
					String name = entry.getName().replace('\\', '/');
					if (name.startsWith(prefix)) {
						name = name.substring(prefix.length());
					}
					if (name.isEmpty()) {
						continue;
					}
					File target = new File(targetDir, name);
					String targetPath = target.getCanonicalPath();
					if (!targetPath.startsWith(root + File.separator)) {
						throw new ZipException("Entry outside of the project directory: " + entry.getName());
					}
					if (entry.isDirectory()) {
						target.mkdirs();
						continue;
					}
					target.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(target);
					try {
						int read;
						while ((read = zis.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
					} finally {
						out.close();
					}
					zis.closeEntry();
				}
			} finally {
				zis.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot extract project package " + projectPackage, e);
		}
	}
}
