/*
 * Static helpers over the projects directory named by AppProperties, where each subdirectory is
 * one project. A project directory is valid when it holds prj, vectors.sqlite and meta_db.sqlite.
 * These required names from getProjectFilesNames, plus the optional raster databases from
 * prepareRasterFiles, feed the zip list, the copy list and the archive check. Other helpers look
 * up project directories case-insensitively to test and pick names, and compare the SQLite user
 * versions of a project's databases with the versions the caller supports.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.filefilter.RegexFileFilter;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ProjectHelper {

	// Static methods

	private static ProjectFile[] getProjectFilesNames() {
		return new ProjectFile[] { new ProjectFile("vectors.sqlite", true),
				new ProjectFile("meta_db.sqlite", true),
				new ProjectFile("prj", true) };
	}

	/**
	 * A file qualifies when its lower-cased name starts with the base name FileHelper derives from
	 * rasters.sqlite, whatever follows. Every such file is added as optional.
	 */
	private static List<ProjectFile> prepareRasterFiles(File projectDir) {
		List<ProjectFile> projectFiles = new ArrayList<ProjectFile>();
		File[] rasterDbs = projectDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (filename.toLowerCase().startsWith(
						FileHelper
								.getFileWithoutExtension(
										new File("rasters.sqlite".toLowerCase()))
								.getName())) {
					return true;
				}
				return false;
			}
		});

		for (File file : rasterDbs) {
			projectFiles.add(new ProjectFile(file.getName(), false));
		}

		return projectFiles;
	}

	/**
	 * The match ignores case, so "Forest" counts as existing when a directory "forest" is present.
	 */
	public static boolean projectExists(String projectName) {
		File[] projects = getAllProjects();
		boolean projectExists = false;
		for (File file : projects) {
			if (file.getName().equalsIgnoreCase(projectName)) {
				projectExists = true;
				break;
			}
		}
		return projectExists;
	}

	private static File getProjectsDir() {
		return new File(AppProperties.getInstance().getProjectsPath());
	}

	public static File[] getAllProjects() {
		return getProjectsDir().listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
	}

	public static String getCurrentProjectName() {
		return AppProperties.getInstance().getCurrentProjectName();
	}

	/**
	 * The directory listing is read once. The appendix is then added again and again until no
	 * project directory matches, ignoring case. For example, with current "Map", appendix "_copy"
	 * and "Map_copy" taken, the result is "Map_copy_copy".
	 */
	public static String findFirstAvailableName(String appendix,
			String currentName) {
		File[] projects = getAllProjects();
		String newName = currentName + appendix;
		boolean hasName = false;
		while (!hasName) {
			boolean projectExist = false;
			for (File file : projects) {
				if (file.getName().equalsIgnoreCase(newName)) {
					projectExist = true;
					break;
				}
			}
			if (!projectExist) {
				hasName = true;
			} else {
				newName += appendix;
			}
		}

		return newName;
	}

	/**
	 * Replace every space in project name with underline '_' character.
	 * 
	 * @param projectName
	 *            name to normalize
	 * @return normalized project name
	 */
	public static String normalizeProjectName(String projectName) {
		return projectName.replace(' ', '_');
	}

	public static boolean isProjectVersionValid(File projectDir,
			int currentVectorVersion, int currentMetaVersion) {
		// The three required files must exist first. A project passes when neither database's user
		// version is newer than the supported one, so older databases are accepted. For example,
		// stored vector version 3 against current 4 passes, and 5 fails.
		if (isProjectValid(projectDir)) {
			// check database versions
			File vectorFile = new File(projectDir, "vectors.sqlite");
			File metaFile = new File(projectDir, "meta_db.sqlite");

			SQLiteDatabase vectorDb = SQLiteDatabase.openDatabase(
					vectorFile.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY
							+ SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			int vectorDbVersion = vectorDb.getVersion();
			vectorDb.close();

			SQLiteDatabase metaDb = SQLiteDatabase.openDatabase(
					metaFile.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY
							+ SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			int metaDbVersion = metaDb.getVersion();
			metaDb.close();
			if (vectorDbVersion <= currentVectorVersion
					&& metaDbVersion <= currentMetaVersion) {
				return true;
			}
		}
		return false;
	}

	public static boolean isProjectValid(File projectDir) {
		boolean valid = false;
		if (projectDir.exists()) {
			File tmpFile = new File(projectDir, "prj");
			if (tmpFile.exists()) {
				tmpFile = new File(projectDir, "vectors.sqlite");
				if (tmpFile.exists()) {
					tmpFile = new File(projectDir, "meta_db.sqlite");
					if (tmpFile.exists()) {
						valid = true;
					}
				}
			}
		}
		return valid;
	}

	/**
	 * Each archive entry name is struck from the list of required names, and only exact top-level
	 * names count, so "myproj/prj" does not satisfy "prj". If the archive cannot be opened the
	 * list stays full and the result is false.
	 */
	public static boolean isFileValidProject(File file) {
		boolean valid = false;

		ArrayList<String> requiredFiles = new ArrayList<String>();
		for (ProjectFile projectFile : getProjectFilesNames()) {
			if (projectFile.isNecessary) {
				requiredFiles.add(projectFile.fileName);
			}
		}

		try {
			ZipFile zipFile = new ZipFile(file);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				requiredFiles.remove(entry.getName());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (requiredFiles.size() == 0) {
			valid = true;
		}

		return valid;
	}

	/**
	 * Only plain files are returned. When the multimedia subdirectory is absent, listFiles gives
	 * null, which callers check for.
	 */
	public static File[] prepareMultimediaFiles(Resources res, File projectDir) {
		File mediaDir = new File(projectDir,
				res.getString(R.string.multimedia_dir));
		return mediaDir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return !pathname.isDirectory();
			}
		});
	}

	/**
	 * Maps each file on disk to its entry name in the archive, in insertion order: required files,
	 * then rasters, then multimedia. Required files are added even when missing on disk.
	 */
	public static LinkedHashMap<File, String> prepareListOfProjectFilesToZip(
			Resources res, File projectDir) {
		LinkedHashMap<File, String> fils = new LinkedHashMap<File, String>();

		List<ProjectFile> filesToZip = new ArrayList<ProjectFile>();
		filesToZip.addAll(Arrays.asList(getProjectFilesNames()));
		filesToZip.addAll(prepareRasterFiles(projectDir));

		for (ProjectFile file : filesToZip) {
			if (file.isNecessary
					|| (!file.isNecessary && new File(projectDir, file.fileName)
							.exists())) {
				fils.put(new File(projectDir, file.fileName), file.fileName);
			}
		}
		// Additional multimedia files
		File[] multimediaFiles = prepareMultimediaFiles(res, projectDir);
		if (multimediaFiles != null && multimediaFiles.length > 0) {
			File zipMediaDir = new File(
					res.getString(R.string.multimedia_dir));
			for (File file : multimediaFiles) {
				// The relative media directory is resolved against the process working directory.
				// Dropping the first character yields "dir/name" only when that directory is the
				// root, e.g. "/media/a.jpg" becomes "media/a.jpg".
				String inZipMedia = new File(zipMediaDir, file.getName())
						.getAbsolutePath();
				// entry name without the leading separator
				fils.put(file, inZipMedia.substring(1, inZipMedia.length()));
			}
		}

		return fils;
	}

	/**
	 * Appends to the caller's lists without clearing them, paired by index, so srcList.get(i) is
	 * copied to dstList.get(i). Media files go to the same-named subdirectory of the destination.
	 */
	public static void prepareListOfProjectFilesToCopy(Resources res,
			File srcFile, File dstFile, ArrayList<File> srcList,
			ArrayList<File> dstList) {
		List<ProjectFile> filesToCopy = new ArrayList<ProjectFile>();
		filesToCopy.addAll(Arrays.asList(getProjectFilesNames()));
		filesToCopy.addAll(prepareRasterFiles(srcFile));

		for (ProjectFile file : filesToCopy) {
			if (file.isNecessary
					|| (!file.isNecessary && new File(srcFile, file.fileName)
							.exists())) {
				srcList.add(new File(srcFile, file.fileName));
				dstList.add(new File(dstFile, file.fileName));
			}
		}
		// Additional multimedia files
		File[] multimediaFiles = prepareMultimediaFiles(res, srcFile);
		File dstMultimediaDir = new File(dstFile,
				res.getString(R.string.multimedia_dir));
		if (multimediaFiles != null && multimediaFiles.length > 0) {
			for (File file : multimediaFiles) {
				srcList.add(file);
				dstList.add(new File(dstMultimediaDir, file.getName()));
			}
		}
	}

	/**
	 * Returns the bare template when no directory "template" or "template_N" exists. Otherwise it
	 * returns the template with a numeric suffix raised past each name seen.
	 */
	public static String prepareNewMapName(Resources res) {
		String newProjectName = res
				.getString(R.string.project_new_name_template);

		String pattern = newProjectName + "($|_[0-9]+)";

		FileFilter filter = new RegexFileFilter(pattern);
		File[] projects = getProjectsDir().listFiles(filter);

		if (projects != null && projects.length != 0) {
			int lastNumeric = 0;
			for (File project : projects) {
				String projectName = project.getName();
				// For example, with "Name" listed before "Name_3", the bare name lifts lastNumeric
				// to 1 and "3" then gives 4, so the result is "Name_4". With only "Name" present,
				// the result is "Name_1".
				if (projectName.matches(pattern)) {
					String numericPart = projectName.replaceAll(newProjectName
							+ "($|_)", "");
					if (numericPart.length() > 0) {
						try {
							// even if in first iteration
							// lastNumeric == 0
							// then + 1 will be always correct
							int nextNumeric = Integer.valueOf(numericPart) + 1;
							if (nextNumeric > lastNumeric) {
								lastNumeric = nextNumeric;
							}
						} catch (NumberFormatException e) {
							// The suffix holds digits only, so parsing fails only when the number
							// is too large for an int, and the counter then just steps by one.
							lastNumeric += 1;
						}
					} else {
						lastNumeric += 1;
					}
				}
			}
			newProjectName += lastNumeric != 0 ? "_" + String.valueOf(lastNumeric)
					: "";
		}
		return newProjectName;
	}

	// Inner class

	private static class ProjectFile {
		/**
		 * Raster databases are the only entries created with this flag false.
		 */
		public final String fileName;
		public final boolean isNecessary;

		public ProjectFile(String fileName, boolean necessary) {
			this.fileName = fileName;
			this.isNecessary = necessary;
		}
	}
}
