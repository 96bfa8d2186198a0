/*
 * Backs up the notes SQLite database in the background by zipping the file named in each intent
 * into a minute-stamped archive on external storage, then keeping only the newest archives.
 * onHandleIntent checks the path, storage state, free space and a name clash, in that order,
 * before packFile writes the archive. removeOldBackupFiles finds earlier archives through
 * extractDate and isValidFileName and orders them with ComparableFile. Every outcome is shown
 * under one notification id, so each report replaces the last; a database file that does not exist
 * gives no archive and no notification.
 */
package pl.com.norveno.android.apps.mlaspro.notes;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class NotesAutoBackupService extends IntentService {
	public static final String NOTES_FILE_PATH = "notesFilePath";
	private static final String NOTES_BACKUP_MLAS_DIR = "mLas Pro";
	private static final String ZIP_FILE_EXT = ".zip";
	private static final String SQLITE_FILE_EXT = ".sqlite";
	/**
	 * A string resource id reused as the notification id that notifySuccess and notifyFailed
	 * share.
	 */
	private static final int NOTIFICATION = R.string.notes_auto_backup_success;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Builds archive names and validates them during cleanup; extractDate also requires its
	 * 16-character length, so changing it changes which old archives are recognised.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd_HH.mm";

	public NotesAutoBackupService() {
		super(NotesAutoBackupService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String path = intent.getStringExtra(NOTES_FILE_PATH);
		if (StringUtils.isNullOrEmpty(path)) {
			throw new IllegalArgumentException("Notes db path can not be null");
		}

		final File notesPath = new File(path);
		// A path that exists but is not a file is an error, while a path that does not exist
		// passes here and is silently skipped below.
		if (notesPath.exists() && !notesPath.isFile()) {
			throw new IllegalArgumentException("Not valid db path");
		}

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		boolean success = false;
		// Recorded before any check, so the timestamp advances even when the database is missing
		// or the backup fails.
		AppProperties.getInstance().setLastTimeStampOfAutoNotesBackup(System.currentTimeMillis());

		if (notesPath.exists()) {
			if (isStorageAvailable()) {
				File backupDst = prepareNotesBackupFile();
				// Compares free space with the uncompressed database size, whatever size the
				// archive ends up.
				if (checkFreeSpace(backupDst.getParentFile(), notesPath)) {
					if (backupDst.exists()) {
						// Stamps have minute resolution, so a second run within the same minute
						// ends here.
						throw new IllegalStateException("Backup file already exist");
					} else {
						try {
							// The entry reuses the archive name with the extension swapped:
							// notatki_<stamp>.zip holds notatki_<stamp>.sqlite. packFile returns
							// true or throws, so success stays false only after an IOException.
							success = packFile(notesPath, backupDst.getName().replace(ZIP_FILE_EXT, SQLITE_FILE_EXT), backupDst);
						} catch (IOException e) {
							e.printStackTrace();
							notifyFailed(R.string.notes_auto_backup_failed);
						}
					}

					if (success) {
						// Runs only after a successful write, so the new archive is listed and
						// counts towards the kept number.
						removeOldBackupFiles(getResources().getInteger(R.integer.notes_auto_backup_remaining_files), backupDst.getParentFile());
						notifySuccess();
					}
				} else {
					notifyFailed(R.string.notes_auto_backup_no_free_space);
				}
			} else {
				notifyFailed(R.string.notes_auto_backup_no_storage);
			}
		}
	}

	/**
	 * Streams one file into a new archive as a single entry in 2048-byte chunks; the finally block
	 * closes the streams even when copying throws, and the IOException reaches the caller.
	 */
	private boolean packFile(File in, String inZipName, File zipF) throws IOException {
		final int BUFFER = 2048;
		BufferedInputStream origin = null;
		FileOutputStream dest = new FileOutputStream(zipF);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		try {
			byte data[] = new byte[BUFFER];

			FileInputStream inputStream = new FileInputStream(in);
			origin = new BufferedInputStream(inputStream, BUFFER);
			ZipEntry zipEntry = new ZipEntry(inZipName);
			out.putNextEntry(zipEntry);
			int count;

			while ((count = origin.read(data, 0, BUFFER)) != -1) {
				out.write(data, 0, count);
			}
			out.closeEntry();
			origin.close();
		} finally {
			if (out != null) {
				out.close();
			}
			if (dest != null) {
				dest.close();
			}
			if (origin != null) {
				origin.close();
			}
		}
		return true;
	}

	/**
	 * Sorts recognised archives newest first and deletes from index remainingFiles on: with 3 kept
	 * and five archives, indexes 3 and 4, the two oldest, go. Other files are left alone.
	 */
	private void removeOldBackupFiles(int remainingFiles, File backupDir) {
		ArrayList<ComparableFile> filesToCompare = new ArrayList<ComparableFile>();

		File[] files = backupDir.listFiles();
		if (files != null && files.length > 0) {
			for (File file : files) {
				if (file.isFile()) {
					ComparableFile fileItem = isValidFileName(file);
					if (fileItem != null) {
						filesToCompare.add(fileItem);
					}
				}
			}
		}
		Collections.sort(filesToCompare);
		if (filesToCompare.size() > remainingFiles) {
			for (int i = remainingFiles; i < filesToCompare.size(); i++) {
				filesToCompare.get(i).file.delete();
			}
		}
	}

	/**
	 * Returns a ComparableFile only when the name yields a stamp the pattern can parse; null makes
	 * the caller skip the file.
	 */
	private ComparableFile isValidFileName(File file) {
		ComparableFile comparableFile = null;
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, new Locale("pl"));
		String extractedDate = extractDate(file);
		if (!StringUtils.isNullOrEmpty(extractedDate)) {
			try {
				sdf.parse(extractedDate);
				comparableFile = new ComparableFile(file, extractedDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return comparableFile;
	}

	private String extractDate(File file) {
		String date = null;
		final String notesStartFileName = "notatki";
		String fileName = file.getName();

		// Strips notatki_ and .zip and keeps the rest only if it is exactly as long as the
		// pattern; notatki.zip leaves notatki, 7 characters instead of 16, and yields null.
		if (fileName.startsWith(notesStartFileName) && fileName.endsWith(ZIP_FILE_EXT)) {
			fileName = fileName.replace(notesStartFileName + '_', "").replace(ZIP_FILE_EXT, "");
			if (fileName.length() == DATE_FORMAT.length()) {
				date = fileName;
			}
		}
		return date;
	}

	private boolean checkFreeSpace(File path, File notesDb) {
		long freeSpace = StorageHelper.getFreeSpace(path.getAbsolutePath());
		// Needs strictly more free bytes than the database length; equal space fails.
		return freeSpace > notesDb.length();
	}

	/**
	 * Builds external storage/mLas Pro/notatki_<stamp>.zip with the same pattern and locale used
	 * for parsing and creates the directory if absent; the file itself is not created here.
	 */
	private File prepareNotesBackupFile() {
		StringBuilder builder = new StringBuilder();
		File storageFile = new File(Environment.getExternalStorageDirectory(), NOTES_BACKUP_MLAS_DIR);

		builder.append("notatki").append('_').append(new SimpleDateFormat(DATE_FORMAT, new Locale("pl")).format(new Date())).append(ZIP_FILE_EXT);

		File backupFile = new File(storageFile.getAbsolutePath(), builder.toString());

		if (!backupFile.getParentFile().exists()) {
			backupFile.getParentFile().mkdirs();
		}
		return backupFile;
	}

	private boolean isStorageAvailable() {
		boolean result = false;
		String state = Environment.getExternalStorageState();
		// Only a writable mount counts; read-only returns false like any other state.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			result = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		}
		return result;
	}

	private void notifyFailed(int reasonRes) {
		// reasonRes becomes the content info under a fixed failure title.
		notificationBuilder = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.notes_auto_backup_failed)).setTicker(getString(R.string.notes_auto_backup_failed)).setContentInfo(getString(reasonRes)).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)).setSmallIcon(R.drawable.ic_stat_notify);

		Notification notification = notificationBuilder.build();
		notificationManager.notify(NOTIFICATION, notification);
	}

	private void notifySuccess() {
		notificationBuilder = new NotificationCompat.Builder(this).setContentTitle(getString(R.string.notes_auto_backup_success)).setTicker(getString(R.string.notes_auto_backup_success)).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher)).setSmallIcon(R.drawable.ic_stat_notify);

		Notification notification = notificationBuilder.build();
		notificationManager.notify(NOTIFICATION, notification);
	}

	/**
	 * Prosty implementor dla prekazki na parę plikowo-date
	 */
	private class ComparableFile implements Comparable<ComparableFile> {

		public final File file;

		public final String extractedDate;

		/**
		 * Konstruktor klasy pomocniczej, do sortowania
		 */
		public ComparableFile(File file, String extractedDate) {
			this.file = file;
			this.extractedDate = extractedDate;
			if (StringUtils.isNullOrEmpty(extractedDate)) {
				throw new IllegalArgumentException("Extracted date can not be null");
			}
		}

		/**
		 * Negates the date comparison so sorting puts the newest archive first; if either stamp
		 * fails to parse, the pair compares as equal.
		 */
		@Override
		public int compareTo(ComparableFile another) {
			int result = 0;
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, new Locale("pl"));
			try {
				Date myDate = sdf.parse(extractedDate);
				Date anotherDate = sdf.parse(another.extractedDate);
				result = myDate.compareTo(anotherDate) * -1;
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return result;
		}

	}

}
