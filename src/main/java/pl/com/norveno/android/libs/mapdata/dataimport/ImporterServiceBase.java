/*
 * Shared base for import services that run as IntentService jobs: it unpacks ZIP archives into a
 * scratch directory, manages a lazily opened metadata database helper, and reports progress and
 * results as local broadcasts. A subclass can call prepareExtractPlace and then unzipFile, which
 * reports each extracted entry through the abstract unzipProgressCallback. Afterwards,
 * clearZipExtractedData and clearDownloadedFile remove the temporary files. Listeners tell
 * messages apart by action: IMPORT_INFO carries the layer being imported, and IMPORT_FINISHED
 * carries the success flag and, on failure, an ErrorCode value. The database helper is released in
 * onDestroy through cleanup.
 */
package pl.com.norveno.android.libs.mapdata.dataimport;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public abstract class ImporterServiceBase extends IntentService {

	public static final String IMPORT_MESSAGE = "importMessage";
	public static final String ERROR_CODE_KEY = "errorCode";
	public static final String IMPORT_SUCCESSFUL_KEY = "importSuccessful";
	public static final String IMPORTING_LAYER_KEY = "importingLayer";
    public static final String ZIP_FILE_EXTENSION = "zip";
    private static final String TEMP_DIR = "temp";

	public static final String IMPORT_INFO = "importInfo";
	public static final String IMPORT_FINISHED = "importFinished";

	/**
	 * Static, so one flag covers every instance of every subclass in the process;
	 * isCurrentlyRunning only reads it.
	 */
	protected static AtomicBoolean DOING_WORK = new AtomicBoolean();

    public ImporterServiceBase(String name) {
        super(name);
    }

    public static boolean isCurrentlyRunning() {
		return DOING_WORK.get();
	}


	private MetaDatabaseHelper metaDatabaseHelper;

	/**
	 * Obtains the ORMLite helper on first use and caches it; cleanup releases it once and clears
	 * the cache, so a later call acquires it again.
	 */
	protected MetaDatabaseHelper getHelper() {
		if (metaDatabaseHelper == null) {
			metaDatabaseHelper = OpenHelperManager.getHelper(this, MetaDatabaseHelper.class);
		}
		return metaDatabaseHelper;
	}

	protected void cleanup() {
		if (metaDatabaseHelper != null) {
			// release the helper
			OpenHelperManager.releaseHelper();
			metaDatabaseHelper = null;
		}
	}

    protected void clearZipExtractedData(File zipExtractPlace) {
        if (zipExtractPlace!=null && zipExtractPlace.exists()) {
            FileHelper.deleteDirectoryWithContent(zipExtractPlace);
        }
    }

    protected void clearDownloadedFile(File downloadedFile) {
        if (downloadedFile!=null && downloadedFile.exists()) {
            downloadedFile.delete();
        }
    }

    /**
     * Compares the extension case-insensitively, so "data.ZIP" counts as a ZIP file.
     */
    protected boolean isZipFile(File file) {
        return FileHelper.getExtensionOfFile(file).equalsIgnoreCase(ZIP_FILE_EXTENSION);
    }

    /**
     * Streams entries in order, creating directories and parent folders as needed and copying file
     * bytes in 1 KB chunks. The entry count comes from a separate ZipFile read so the callback can
     * report "n of total". The result is the folder holding the last entry: for entries
     * "roads/a.shp" then "roads/a.dbf" under /x it returns /x/roads, and an archive with no
     * entries yields the ZIP's own folder.
     */
    protected File unzipFile(File zipFile, File extractPlaceDir) throws IOException {
        File lastUnzippedFile = null;

        // Open the ZIP file
        InputStream in = new FileInputStream(zipFile);
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));

        // Extract files
        int numberOfFiles = new ZipFile(zipFile).size();
        ZipEntry ze;
        try {
            int currentFile = 0;
            byte[] buffer = new byte[1024];
            while ((ze = zin.getNextEntry()) != null) {
                // Each entry name is checked before anything is written for it, so an entry
                // resolving outside the target aborts extraction with IOException.
                lastUnzippedFile = resolveZipEntry(extractPlaceDir, ze.getName());
                if (ze.isDirectory()) {
                    lastUnzippedFile.mkdirs();
                } else {
                    if(!lastUnzippedFile.getParentFile().exists()) {
                        lastUnzippedFile.getParentFile().mkdirs();
                    }
                    FileOutputStream fout = new FileOutputStream(lastUnzippedFile);
                    try {
                        int len;
                        while ((len = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, len);
                        }
                    } finally {
                        fout.close();
                    }
                    zin.closeEntry();
                }
                currentFile++;
                unzipProgressCallback(currentFile, numberOfFiles);
            }
        } finally {
            zin.close();
        }

        return lastUnzippedFile!=null ? lastUnzippedFile.getParentFile() : zipFile.getParentFile();
    }

    /**
     * Rejects entries whose canonical path leaves baseDir. Appending the separator stops sibling
     * prefixes from matching: with base /t/a, entry "../ab/f" resolves to /t/ab/f, which starts
     * with "/t/a" but not "/t/a/", so it is refused. An entry that resolves to baseDir itself is
     * allowed.
     */
    private static File resolveZipEntry(File baseDir, String entryName) throws IOException {
        File target = new File(baseDir, entryName);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry outside of extraction directory: " + entryName);
        }
        return target;
    }

    protected abstract void unzipProgressCallback(int currentFile, int numberOfFiles);

    /**
     * Builds <external storage>/temp/<zip name without extension>, so roads.zip gives
     * .../temp/roads, and falls back to the data directory when no external storage path is
     * returned. Any existing folder of that name is deleted first, so each import starts empty.
     */
    protected File prepareExtractPlace(File zipFile) {
        File baseExtractPlace = Environment.getExternalStorageDirectory();
        if (baseExtractPlace == null) { // doesn't have sdcard?
            baseExtractPlace = Environment.getDataDirectory();
        }
        baseExtractPlace = new File(baseExtractPlace, TEMP_DIR);

        File extractPlace = new File(baseExtractPlace, FileHelper.getFileWithoutExtension(zipFile).getName());

        if(extractPlace.exists()) {
            // clear
            FileHelper.deleteDirectoryWithContent(extractPlace);
        }

        extractPlace.mkdirs();
        return extractPlace;
    }

    @Override
    public void onDestroy() {
        cleanup();
        super.onDestroy();
    }


    /**
     * Failure result: IMPORT_FINISHED with the flag false and one of the ErrorCode strings.
     */
    protected void failWithErrorCode(String errorCode) {
        Intent importFinishedIntent = new Intent(IMPORT_FINISHED);
        importFinishedIntent.putExtra(IMPORT_SUCCESSFUL_KEY, false);
        importFinishedIntent.putExtra(ERROR_CODE_KEY, errorCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(importFinishedIntent);
    }

    protected void onImportingLayer(String name) {
        Intent intent = new Intent(IMPORT_INFO);
        intent.putExtra(IMPORTING_LAYER_KEY, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The success result carries no error code, so receivers should check IMPORT_SUCCESSFUL_KEY
     * before reading ERROR_CODE_KEY.
     */
    protected void onImportSuccessful() {
        Intent importFinishedIntent = new Intent(IMPORT_FINISHED);
        importFinishedIntent.putExtra(IMPORT_SUCCESSFUL_KEY, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(importFinishedIntent);
    }

	protected void broadcastEvent(String eventType) {
		Intent intent = new Intent(eventType);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected void broadcastEventWithMessage(String eventType, String message) {
		Intent intent = new Intent(eventType);
		intent.putExtra(IMPORT_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public static class ErrorCode {
		public static final String ENCODING_ERROR = "encodingError";
		public static final String INVALID_SHAPE_ERROR = "invalidShapeError";
		public static final String GENERAL_ERROR = "generalError";
	}
}
