/*
 * Extracts a zip archive in the background into a fresh folder under a temp directory on external
 * storage, or on the data directory when getExternalStorageDirectory returns null. Each entry is
 * streamed out and the percentage of entries done is published to the feedback; on success the
 * result carries the output folder path in place of a message, otherwise a generic unzip failure
 * text. The screen orientation is locked in onPreExecute and unlocked in onPostExecute before the
 * result is reported.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mlasextension.R;

public class MeasureMngUnzipTask extends AsyncTask<File, String, MeasureMngTaskResult> implements MeasureMngCommonTask {

	private Activity activity;
	private MeasureMngTaskFeedback measureMngFeedback;
	private static MeasureMngTaskTag TAG = MeasureMngTaskTag.UNZIP_TASK;
	private static final String TempDirName = "temp";

	public MeasureMngUnzipTask(Activity activity, MeasureMngTaskFeedback measureMngFeedback) {
		updateContext(activity, measureMngFeedback);
	}

	@Override
	public void updateContext(Activity activity, MeasureMngTaskFeedback measureMngFeedback) {
		this.activity = activity;
		this.measureMngFeedback = measureMngFeedback;
	}

	@Override
	protected void onPreExecute() {
		ScreenOrientationHelper.lockScreenOrientation(activity);
		super.onPreExecute();
	}

	@Override
	protected MeasureMngTaskResult doInBackground(File... args) {
		int entriesCount = -1;
		File zipFile = args[0];
		ZipInputStream zis = null;

		try {

			File sdcardRoot = Environment.getExternalStorageDirectory();
			if (sdcardRoot == null) {
				sdcardRoot = Environment.getDataDirectory();
			}
			File tmpDir = new File(sdcardRoot, TempDirName);
			File outDir = new File(tmpDir, FileHelper.getFileWithoutExtension(new File(zipFile.getName())).getAbsolutePath());

			// Removing an earlier extraction of the same archive keeps stale files from mixing
			// with the new ones.
			if (outDir.exists()) {
				FileHelper.deleteDirectoryWithContent(outDir);
			}
			outDir.mkdirs();

			String path = outDir.getAbsolutePath();
			// The trailing separator makes the prefix check below reject sibling folders whose
			// names merely start the same, such as temp/data2 against temp/data.
			String outDirCanonical = outDir.getCanonicalPath() + File.separator;

			FileInputStream fis = new FileInputStream(zipFile);
			zis = new ZipInputStream(new BufferedInputStream(fis));

			// ZipFile is opened only to count entries, which the streaming reader cannot tell in
			// advance; the count is the divisor for progress.
			ZipFile zipInfo = new ZipFile(zipFile);
			entriesCount = zipInfo.size();

			ZipEntry ze;
			int count;
			int entryNumber = 0;
			byte[] buffer = new byte[1024];
			File returnPath;
			while ((ze = zis.getNextEntry()) != null) {
				returnPath = new File(path, ze.getName());
				// skip entries that would be written outside the target directory
				if (!returnPath.getCanonicalPath().startsWith(outDirCanonical)) {
					continue;
				}
				if (ze.isDirectory()) {
					returnPath.mkdirs();
				} else {
					// Parent folders are created because an archive may list a file without a
					// directory entry before it.
					if (!returnPath.getParentFile().exists()) {
						returnPath.getParentFile().mkdirs();
					}
					FileOutputStream fout = new FileOutputStream(returnPath);
					try {
						// Copies the current entry in 1024-byte chunks; read returns -1 at the end
						// of this entry, not of the whole archive.
						while ((count = zis.read(buffer)) != -1) {
							fout.write(buffer, 0, count);
						}
					} finally {
						fout.close();
					}

					zis.closeEntry();
				}

				entryNumber++;
				// Example: the 3rd extracted entry of 12 publishes 3 * 100 / 12 = 25 percent.
				publishProgress(String.format(Locale.ENGLISH,
						activity.getString(R.string.measurement_import_zip_extract_progress_format), (entryNumber * 100 / entriesCount)));
			}

			return new MeasureMngTaskResult(true, outDir.getAbsolutePath());

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the ZipInputStream also closes the wrapped FileInputStream.
			if (zis != null) {
				try {
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return new MeasureMngTaskResult(false, activity.getString(R.string.import_data_service_unzip_failed));
	}

	@Override
	protected void onProgressUpdate(String... values) {
		measureMngFeedback.onTaskProgressChange(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(MeasureMngTaskResult taskResult) {
		ScreenOrientationHelper.unlockScreenOrientation(activity);
		measureMngFeedback.onTaskFinish(TAG, taskResult.success, taskResult.resultMsg);
		super.onPostExecute(taskResult);
	}
}
