/*
 * A bound service runs a SILP import in two stages. First, a background task asks
 * MLasForestryService for a project link, using the server settings and filters from a
 * SilpImportConfig. Then a FileDownloadTask saves that link into Downloads/mLas on external
 * storage. Clients bind through LocalBinder, start an import with addTask, and can poll
 * isImportInProgress or call cancelImport; starting a new import cancels the previous one. One
 * notification shows progress and outcome. After a successful download the file path and update
 * flag are stored in AppProperties and sent as a local broadcast.
 */
package pl.com.norveno.android.amldata.silp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.FileDownloadTask;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SilpDownloadService extends Service {
	/**
	 * The action is the class's full name; receivers must register for exactly this string with
	 * LocalBroadcastManager to get the result.
	 */
	public static final String BROADCAST_MSG = SilpDownloadService.class
			.getName();
	/**
	 * The string resource id is reused as the notification id, so every notify and cancel in this
	 * service targets the same single notification.
	 */
	public static final int NOTIFICATION = R.string.silp_import_notification_title;
	public static final String DOWNLOADED_PROJECT_URI = "DownloadedProjectUri";
	/**
	 * Extra key carrying the boolean update flag, not a URI.
	 */
	public static final String DOWNLOADED_PROJECT_IS_UPDATE_URI = "DownloadedProjectIsUpdate";
	private static final String TAG = SilpDownloadService.class.getSimpleName();
	/**
	 * Copied from the config in addTask and read again when the download finishes, so it reflects
	 * the most recent addTask call.
	 */
	private boolean isUpdate = false;

	/**
	 * Binder giving clients direct access to this service instance.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the outer instance so in-process clients can call addTask, cancelImport and
		 * isImportInProgress directly.
		 */
		public SilpDownloadService getService() {
			return SilpDownloadService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	@TargetApi(11)
	public void onCreate() {
		// Must be assigned before clearNotification and before any task runs, since every
		// notification helper uses it; clearing removes a notification left from an earlier run.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		clearNotification();

		super.onCreate();
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private ProjectCreatorTask projectCreatorTask;
	private FileDownloadTask downloadTask;
	private final IBinder mBinder = new LocalBinder();

	/**
	 * True while the link task is RUNNING, or while the download has been executed and is RUNNING;
	 * both references are nulled when a download finishes, which makes this false again.
	 */
	public synchronized boolean isImportInProgress() {
		return (projectCreatorTask != null && projectCreatorTask.getStatus() == AsyncTask.Status.RUNNING)
				|| (downloadTask != null && downloadTask.isExecuted() && downloadTask
						.getTaskState() == AsyncTask.Status.RUNNING);
	}

	/**
	 * Tasks are cancelled only when an import is in progress, and their references are nulled so a
	 * later check reports nothing running; passing true stops the service even when nothing was
	 * running.
	 */
	public synchronized void cancelImport(boolean stopServiceOnCancel) {
		if (isImportInProgress()) {
			if (projectCreatorTask != null) {
				if (projectCreatorTask.getStatus() != AsyncTask.Status.FINISHED
						&& projectCreatorTask.isCancelled() == false) {
					// cancel(true) may interrupt the worker thread; doInBackground and
					// onPostExecute both check isCancelled and drop the result.
					projectCreatorTask.cancel(true);
				}
				projectCreatorTask = null;
			}
			if (downloadTask != null) {
				downloadTask.cancel();
				downloadTask = null;
			}
			clearNotification();
		}
		if (stopServiceOnCancel == true) {
			stopSelf();
		}
	}

	/**
	 * The builder is kept in a field and reused by updateNotification, so this must run first (it
	 * does, in onPreExecute). setProgress with indeterminate true shows a spinning bar, and
	 * FLAG_ONGOING_EVENT keeps the user from dismissing it while the link is generated.
	 */
	private void initNotification() {
		notificationBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(getString(NOTIFICATION))
				.setTicker(
						getString(R.string.silp_data_generating_project))
				.setContentText(
						getString(R.string.silp_data_generating_project))
				.setProgress(100, 100, true)
				.setLargeIcon(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_launcher))
				.setSmallIcon(R.drawable.ic_stat_notify);
		Notification notificationProgress = notificationBuilder.build();
		notificationProgress.flags |= Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(NOTIFICATION, notificationProgress);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void updateNotification(String contentText, int progress,
			boolean canClear, boolean clearOnClick) {
		notificationBuilder.setTicker(contentText);
		notificationBuilder.setContentText(contentText);
		// A negative progress removes the bar (max 0); otherwise it is a fixed bar out of 100,
		// e.g. 42 shows 42 percent.
		if (progress > -1) {
			notificationBuilder.setProgress(100, progress, false);
		} else {
			notificationBuilder.setProgress(0, 0, false);
		}
		Notification notification = notificationBuilder.build();
		// Not clearable marks the notification ongoing; clearOnClick dismisses it when the user
		// taps it.
		if (canClear == false) {
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
		}
		if (clearOnClick) {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		notificationManager.notify(NOTIFICATION, notification);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized void addTask(SilpImportConfig packageConfig) {
		clearNotification();

		isUpdate = packageConfig.isUpdate();

		if (projectCreatorTask == null) {
			projectCreatorTask = new ProjectCreatorTask();
		} else {
			cancelImport(false);
			projectCreatorTask = new ProjectCreatorTask();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			projectCreatorTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, packageConfig);
		} else {
			projectCreatorTask.execute(packageConfig);
		}
	}

	/**
	 * Returns the text before the first ';', e.g. "abc;def" gives "abc"; a name without ';' is
	 * returned unchanged.
	 */
	public static String simplifyMlasPackageName(String packageName) {
		if (packageName.contains(";")) {
			String[] packageNameSplit = packageName.split(";");
			return packageNameSplit[0];
		} else {
			return packageName;
		}
	}

	private void clearNotification() {
		notificationManager.cancel(NOTIFICATION);
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get it.
	 */
	private void broadcastDownloadedMsg(String projectLink) {
		Intent intent = new Intent(BROADCAST_MSG);
		intent.putExtra(DOWNLOADED_PROJECT_URI, projectLink);
		intent.putExtra(DOWNLOADED_PROJECT_IS_UPDATE_URI, isUpdate);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Runs in three steps: onPreExecute shows the notification on the main thread, doInBackground
	 * fetches the link, and onPostExecute starts the file download.
	 */
	private class ProjectCreatorTask extends
			AsyncTask<SilpImportConfig, Void, String> {
		private static final String MLAS_DOWNLOAD_DIR = "mLas"; //$NON-NLS-1$

		@Override
		protected void onPreExecute() {
			initNotification();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(SilpImportConfig... params) {
			MLasForestryService mService = new MLasForestryService();
			SilpImportConfig config = params[0];
			String fromDate, toDate;
			// In update mode both dates are negated before being sent, e.g. a fromDate of 2019 is
			// passed as "-2019".
			if (config.isUpdate()) {
				fromDate = String.valueOf(config.getFromDate() * -1);
				toDate = String.valueOf(config.getToDate() * -1);
			} else {
				fromDate = String.valueOf(config.getFromDate());
				toDate = String.valueOf(config.getToDate());
			}
			String result = mService.getProjectLink(
					config.getSilpConfig().getAddress(),
					config.getSilpConfig().getPort(),
					config.getSilpConfig().getLogin(),
					config.getSilpConfig().getPass(),
					config.getSilpConfig().getDbName(), fromDate, toDate,
					config.getSelectedLayers(), config.getDataOptions(),
					config.getForestries());
			// A cancel that arrives during the blocking server call discards the link.
			if (isCancelled()) {
				return null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if(isCancelled()) {
				return;
			}
			// A null or empty link ends the import with a dismissible failure notice; the service
			// is not stopped on this path.
			if (StringUtils.isNullOrEmpty(result)) {
				updateNotification(
						getString(R.string.silp_data_project_download_failed),
						-1, true, true);
			} else {
				URL linkUrl;
				try {
					linkUrl = new URL(result);

					// The download directory is Downloads/mLas under the external storage root;
					// mkdirs creates any missing parent folders.
					File downloadDir = new File(
							Environment.getExternalStorageDirectory(),
							Environment.DIRECTORY_DOWNLOADS);
					File mLasDir = new File(downloadDir, MLAS_DOWNLOAD_DIR);
					if (mLasDir.exists() == false) {
						mLasDir.mkdirs();
					}
					// the file name is the last path segment of the link
					String fileName = "";
					TextUtils.SimpleStringSplitter s = new TextUtils.SimpleStringSplitter(
							'/');
					s.setString(linkUrl.getFile());
					// Only the last token survives the loop, e.g. "/files/p.zip" yields "p.zip";
					// getFile includes any query string, so it stays part of the name.
					while (s.hasNext()) {
						fileName = s.next();
					}
					// Stored in the field so isImportInProgress and cancelImport can see the
					// running download; downloadFeedback receives its callbacks.
					downloadTask = new FileDownloadTask(linkUrl, new File(
							mLasDir, fileName), new downloadFeedback());
					downloadTask.execute();
				} catch (MalformedURLException e) {
					Log.e(TAG, "Param could not be parsed as a URL. "
							+ e.toString());
					e.printStackTrace();
					updateNotification(
							getString(R.string.silp_data_project_download_failed),
							-1, true, true);
					// An unusable link ends the import here, so the service stops itself.
					stopSelf();
				}
				super.onPostExecute(result);
			}

		}
	}

	/**
	 * Turns download callbacks into notification updates, and on finish stores the result and
	 * stops the service.
	 */
	private class downloadFeedback implements FileDownloadTask.DownloadFeedback {
		@Override
		public void onDownloadProgress(int count, int totalSize) {
			// Progress updates stay ongoing and not clearable until the download finishes.
			updateNotification(
					getString(R.string.silp_data_project_download_progress),
					getPercent(count, totalSize), false, false);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onDownloadFinish(FileDownloadTask task,
				FileDownloadTask.DownloadResult result) {
			// On SUCCESS the path and update flag are written to AppProperties before the
			// broadcast goes out. Any other result shows the failure notice. Both branches stop
			// the service.
			switch (result) {
			case SUCCESS:
				AppProperties.getInstance().setSilpLastImportedProject(
						task.getOutputFile().getAbsolutePath());
				AppProperties.getInstance().setSilpLastImportedProjectIsUpdate(
						isUpdate);
				updateNotification(
						getString(R.string.silp_data_project_download_success),
						-1, true, true);
				broadcastDownloadedMsg(task.getOutputFile().getAbsolutePath());
				stopSelf();
				break;
			default:
				updateNotification(
						getString(R.string.silp_data_project_download_failed),
						-1, true, true);
				stopSelf();
				break;
			}
			// Clearing both references makes isImportInProgress false and lets the next addTask
			// start without cancelling anything.
			projectCreatorTask = null;
			downloadTask = null;
		}

		private int getPercent(int count, int totalSize) {
			// Integer percent, e.g. count 512 of totalSize 2048 gives 51200 / 2048 = 25.
			return (count * 100) / totalSize;
		}
	}

}
