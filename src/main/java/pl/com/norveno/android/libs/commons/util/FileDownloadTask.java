package pl.com.norveno.android.libs.commons.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a URL into a file in the background. Progress (bytes read and the total size, when
 * the server gives one) and the result are reported on the main thread through DownloadFeedback.
 * A cancelled or failed download leaves no partial file behind; a cancelled one reports nothing.
 */
public class FileDownloadTask {

	private static final String TAG = FileDownloadTask.class.getSimpleName();

	private static final int BUFFER_SIZE = 16 * 1024;

	private static final int TIMEOUT_MS = 30000;

	public enum DownloadResult {
		SUCCESS, FAILED, CANCELLED
	}

	public interface DownloadFeedback {
		/**
		 * Called only when the total size is known (positive).
		 */
		void onDownloadProgress(int count, int totalSize);

		void onDownloadFinish(FileDownloadTask task, DownloadResult result);
	}

	private final URL url;

	private final File outputFile;

	private final DownloadFeedback feedback;

	private DownloadAsyncTask task;

	public FileDownloadTask(URL url, File outputFile, DownloadFeedback feedback) {
		this.url = url;
		this.outputFile = outputFile;
		this.feedback = feedback;
	}

	public File getOutputFile() {
		return outputFile;
	}

	public URL getUrl() {
		return url;
	}

	/**
	 * Starts the download; a task runs only once, later calls are ignored.
	 */
	public synchronized void execute() {
		if (task == null) {
			task = new DownloadAsyncTask();
			task.execute();
		}
	}

	public synchronized boolean isExecuted() {
		return task != null;
	}

	/**
	 * @return the state of the background task, or null before execute()
	 */
	public synchronized AsyncTask.Status getTaskState() {
		return task == null ? null : task.getStatus();
	}

	public synchronized void cancel() {
		if (task != null) {
			task.cancel(false);
		}
	}

	private class DownloadAsyncTask extends AsyncTask<Void, Integer, DownloadResult> {

		@Override
		protected DownloadResult doInBackground(Void... params) {
			try {
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				try {
					if (connection instanceof HttpURLConnection) {
						int code = ((HttpURLConnection) connection).getResponseCode();
						if (code / 100 != 2) {
							Log.e(TAG, "Download of " + url + " failed with HTTP " + code);
							return DownloadResult.FAILED;
						}
					}
					int totalSize = connection.getContentLength();
					File parent = outputFile.getAbsoluteFile().getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					InputStream in = connection.getInputStream();
					try {
						OutputStream out = new FileOutputStream(outputFile);
						try {
							byte[] buffer = new byte[BUFFER_SIZE];
							int count = 0;
							int lastPercent = -1;
							int read;
							while ((read = in.read(buffer)) != -1) {
								if (isCancelled()) {
									break;
								}
								out.write(buffer, 0, read);
								count += read;
								if (totalSize > 0 && count * 100L / totalSize != lastPercent) {
									lastPercent = (int) (count * 100L / totalSize);
									publishProgress(count, totalSize);
								}
							}
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
				} finally {
					if (connection instanceof HttpURLConnection) {
						((HttpURLConnection) connection).disconnect();
					}
				}
				if (isCancelled()) {
					outputFile.delete();
					return DownloadResult.CANCELLED;
				}
				return DownloadResult.SUCCESS;
			} catch (IOException e) {
				Log.e(TAG, "Download of " + url + " failed: " + e.getMessage());
				outputFile.delete();
				return DownloadResult.FAILED;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			if (feedback != null) {
				feedback.onDownloadProgress(values[0], values[1]);
			}
		}

		@Override
		protected void onPostExecute(DownloadResult result) {
			if (feedback != null) {
				feedback.onDownloadFinish(FileDownloadTask.this, result);
			}
		}

		@Override
		protected void onCancelled(DownloadResult result) {
			// The one who cancelled already knows; the feedback gets no result.
			outputFile.delete();
		}
	}
}
