/*
 * Unpacks a zip file into a directory on an AsyncTask. doInBackground runs extract, which creates
 * the directory, walks every entry, writes files through FileHelper.copyToFile and publishes the
 * percent of entries done. Any IOException becomes FAILED. Each execute call starts a new run with
 * the given feedback, which may be null. Files already written stay on disk after a failure.
 */
package pl.com.norveno.android.libs.commons.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pl.com.norveno.android.libs.commons.io.FileHelper;

/**
 * Extracts a zip archive into a directory in the background. Progress (percent of entries) and
 * the result are reported on the main thread through ExtractFeedback.
 */
public class ZipFileExtractTask {

	private static final String TAG = ZipFileExtractTask.class.getSimpleName();

	public enum ExtractResult {
		SUCCESS, FAILED
	}

	public interface ExtractFeedback {
		void onExtractProgress(int progressPercent);

		void onExtractFinish(ZipFileExtractTask extractTask, ExtractResult result);
	}

	private final String zipFilePath;

	private final String outputDirPath;

	public ZipFileExtractTask(String zipFilePath, String outputDirPath) {
		this.zipFilePath = zipFilePath;
		this.outputDirPath = outputDirPath;
	}

	public String getZipFilePath() {
		return zipFilePath;
	}

	public String getOutputDirPath() {
		return outputDirPath;
	}

	public void execute(final ExtractFeedback feedback) {
		new AsyncTask<Void, Integer, ExtractResult>() {
			@Override
			protected ExtractResult doInBackground(Void... params) {
				try {
					extract();
					return ExtractResult.SUCCESS;
				} catch (IOException e) {
					Log.e(TAG, "Cannot extract " + zipFilePath + ": " + e.getMessage());
					return ExtractResult.FAILED;
				}
			}

			void progress(int percent) {
				publishProgress(percent);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				if (feedback != null) {
					feedback.onExtractProgress(values[0]);
				}
			}

			@Override
			protected void onPostExecute(ExtractResult result) {
				if (feedback != null) {
					feedback.onExtractFinish(ZipFileExtractTask.this, result);
				}
			}

			private void extract() throws IOException {
				File outputDir = new File(outputDirPath);
				// A directory that is missing and cannot be created fails the whole run before the
				// archive is opened.
				if (!outputDir.exists() && !outputDir.mkdirs()) {
					throw new IOException("Cannot create " + outputDir);
				}
				ZipFile zipFile = new ZipFile(zipFilePath);
				try {
					int total = zipFile.size();
					String outputDirCanonical = outputDir.getCanonicalPath();
					int done = 0;
					int lastPercent = -1;
					Enumeration<? extends ZipEntry> entries = zipFile.entries();
					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						File outFile = new File(outputDir, entry.getName());
						// Canonical paths resolve ".." and links, so an entry such as "../x" lands
						// outside and stops the extraction. The separator suffix keeps a sibling
						// such as "out2" from passing as inside "out".
						String outPath = outFile.getCanonicalPath();
						if (!outPath.equals(outputDirCanonical)
								&& !outPath.startsWith(outputDirCanonical + File.separator)) {
							throw new IOException("Entry outside output directory: " + entry.getName());
						}
						if (entry.isDirectory()) {
							outFile.mkdirs();
						} else {
							FileHelper.copyToFile(zipFile.getInputStream(entry), outFile);
						}
						done++;
						// Percent counts entries, not bytes: 3 of 8 gives 37. Progress is
						// published only when that integer changes.
						int percent = total > 0 ? done * 100 / total : 100;
						if (percent != lastPercent) {
							lastPercent = percent;
							progress(percent);
						}
					}
				} finally {
					zipFile.close();
				}
			}
		}.execute();
	}
}
