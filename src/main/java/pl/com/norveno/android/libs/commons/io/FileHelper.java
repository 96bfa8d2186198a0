package pl.com.norveno.android.libs.commons.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipFile;

/**
 * File operations on java.io.File.
 */
public final class FileHelper {

	private static final int BUFFER_SIZE = 64 * 1024;

	private FileHelper() {
	}

	/**
	 * Deletes a file, or a directory with everything inside it.
	 *
	 * @return true when nothing is left at the path
	 */
	public static boolean deleteDirectoryWithContent(File dir) {
		if (dir == null || !dir.exists()) {
			return true;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectoryWithContent(child);
			}
		}
		return dir.delete() || !dir.exists();
	}

	/**
	 * Copies a file, or a directory with its content, to dst. The parent directories of dst are
	 * created and an existing dst file is overwritten.
	 */
	public static void copy(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			if (!dst.exists() && !dst.mkdirs()) {
				throw new IOException("Cannot create directory " + dst);
			}
			File[] children = src.listFiles();
			if (children != null) {
				for (File child : children) {
					copy(child, new File(dst, child.getName()));
				}
			}
			return;
		}
		copyToFile(new FileInputStream(src), dst);
	}

	/**
	 * Writes the stream to dst and closes it. The parent directories of dst are created and an
	 * existing dst file is overwritten.
	 */
	public static void copyToFile(InputStream in, File dst) throws IOException {
		try {
			File parent = dst.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists() && !parent.mkdirs()) {
				throw new IOException("Cannot create directory " + parent);
			}
			OutputStream out = new FileOutputStream(dst);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Renames src to dst, or copies and deletes src when renaming is not possible (for example
	 * across storage volumes).
	 */
	public static void move(File src, File dst) throws IOException {
		if (!src.exists()) {
			throw new IOException("File does not exist: " + src);
		}
		if (src.renameTo(dst)) {
			return;
		}
		copy(src, dst);
		if (!deleteDirectoryWithContent(src)) {
			throw new IOException("Cannot delete " + src + " after copying it");
		}
	}

	/**
	 * "dir/data.tar.gz" gives "dir/data.tar"; a name without a dot is returned unchanged.
	 */
	public static File getFileWithoutExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot <= 0) {
			return file;
		}
		return new File(file.getParentFile(), name.substring(0, dot));
	}

	/**
	 * The text after the last dot of the name, without the dot; "" when there is none.
	 */
	public static String getExtensionOfFile(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) {
			return "";
		}
		return name.substring(dot + 1);
	}

	/**
	 * True when the file opens as a zip archive.
	 */
	public static boolean isValidZipFile(File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(file);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}
}
