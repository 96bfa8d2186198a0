/*
 * Moves the app's project data to a new storage directory in the background and reports progress
 * through a notification and an optional callback. A client bound in the same process gets the
 * instance through LocalBinder, may register a DataTransferFeedback, and calls trasferDatabase,
 * which starts an AsyncTask. The task closes the open databases and copies every file under the
 * projects directory. It then deletes the old projects path, points AppProperties at the new
 * location and reopens the current project. When the task ends, the notification is removed and
 * the service stops itself.
 */
package pl.com.norveno.android.amldata;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.ARSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AppDataLocationSwitcherActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

public class AppDataTransferService extends Service {

	/**
	 * A string resource id is reused as the notification id, so every update and the final cancel
	 * address the same notification.
	 */
	private static final int NOTIFICATION_ID = R.string.storage_management_data_transfer_title;
	private final IBinder mBinder = new LocalBinder();
	private NotificationCompat.Builder mBuilder;
	private NotificationManager mNotificationManager;
	private AsyncTransferTask task;
	private DataTransferFeedback feedback;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder {
		public AppDataTransferService getService() {
			return AppDataTransferService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Only a RUNNING task counts: no task, a pending task or a finished task all report false.
	 */
	public boolean isTransferInProgress() {
		return (task != null && task.getStatus() == AsyncTask.Status.RUNNING);
	}

	/**
	 * Only one listener is kept, so a later registration replaces the earlier one; while none is
	 * registered, progress reaches only the notification.
	 */
	public void registerFeedback(DataTransferFeedback feedback) {
		this.feedback = feedback;
	}

	public void unregisterFeedback() {
		feedback = null;
	}

	/**
	 * Each call replaces the task reference, so isTransferInProgress reflects only the most recent
	 * transfer.
	 */
	public void trasferDatabase(File projectsDir, File dstDir) {
		task = new AsyncTransferTask(projectsDir, dstDir);
		task.execute();
	}

	private class AsyncTransferTask extends AsyncTask<Void, Integer, Boolean> {

		private File newLocationDir;
		private File projectsDir;

		public AsyncTransferTask(File projectsDir, File newDir) {
			super();
			this.projectsDir = projectsDir;
			this.newLocationDir = newDir;
		}

		@Override
		protected void onPreExecute() {
			createNotification();
			super.onPreExecute();
		}
		
		

		@Override
		protected Boolean doInBackground(Void... params) {			
			// The database handles are closed before any file is touched, so no connection holds
			// the files while they are copied and deleted.
			AMLDatabase.getInstance().closeDb();
			VectorDatabaseCache.closeDbInstance();
			WMSDatabaseCache.closeDbInstance();

			ARSDatabaseCache.closeDbInstance();
			TMSDatabaseCache.closeDbInstance();
			
			
			ArrayList<File> sourceFiles = getFilesTree(projectsDir);
			// Paths are made relative to the parent of projectsDir, so the projects folder itself
			// is recreated under the new location; for example /a/b/projects/p1/x.db becomes
			// /projects/p1/x.db and is copied into newLocationDir/projects/p1.
			File projectDir = projectsDir.getParentFile();
			for (int i = 0; i < sourceFiles.size(); i++) {				
				// Progress is published before each copy, so values stay below 100 during the
				// loop; 100 is sent only from onPostExecute.
				publishProgress(calcPercent(i, sourceFiles.size()));
				File fileToMove = sourceFiles.get(i);
				String toReduce = projectDir.getAbsolutePath();
				File relativeFile = new File(fileToMove.getAbsolutePath().replace(toReduce, ""));
				File dstDirs = new File(newLocationDir, relativeFile.getParent());
				
				// If a target directory cannot be made or a copy fails, the task returns FALSE at
				// once, before the old data is deleted or the storage path changes.
				if (!dstDirs.exists() && !dstDirs.mkdirs()) {
					return Boolean.FALSE;
				}
				try {
					FileHelper.copy(fileToMove, new File(dstDirs, fileToMove.getName()));
				} catch (IOException e) {
					e.printStackTrace();
					return Boolean.FALSE;
				}
			}
			FileHelper.deleteDirectoryWithContent(new File(AppProperties.getInstance()
					.getProjectsPath()));
			AppProperties.getInstance().setExternalStoragePath(newLocationDir.getAbsolutePath());
			AppProperties.getInstance().changeProject(
					AppDataTransferService.this,
					AppProperties.getInstance().getCurrentProjectName(),
					AppProperties.getInstance().getProjectEpsg());
			return Boolean.TRUE;
		}
		
		/**
		 * Integer division truncates: with 8 files, i = 3 gives 300 / 8 = 37. max is never zero
		 * here, because the loop does not run for an empty list.
		 */
		private int calcPercent(int value, int max){
			return (value * 100)/max;
		}
		
		/**
		 * Walks depth first and collects only regular files, so empty directories are not
		 * recreated at the destination.
		 */
		private ArrayList<File> getFilesTree(File dir) {
			ArrayList<File> files = new ArrayList<File>();
			for (File f : dir.listFiles()) {
				if (f.isDirectory()) {
					files.addAll(getFilesTree(f));
				} else {
					files.add(f);
				}
			}
			return files;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateNotification(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result.booleanValue()) {
				updateNotification(100);
			} else {
				// The feedback listener receives -1 as the failure signal; the notification
				// showing it is cancelled right after by finishNotification.
				updateNotification(-1);
			}
			finishNotification();
			stopSelf();
			super.onPostExecute(result);
		}

	}

	private void updateNotification(int value) {
		if (feedback != null) {
			feedback.notifyProgress(value);
		}
		// The manager is null until createNotification has run in onPreExecute; before that,
		// updates reach only the feedback listener.
		if (mNotificationManager != null) {
			mBuilder.setProgress(100, value, false);
			mBuilder.setContentText(String.valueOf(value) + "/" + 100);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
	}

	private void createNotification() {
		mBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.storage_management_data_transfer_title))
				.setProgress(100, 0, false).setAutoCancel(false);
		Intent resultIntent = new Intent(this, AppDataLocationSwitcherActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(AppDataLocationSwitcherActivity.class);
		stackBuilder.addNextIntent(resultIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	private void finishNotification() {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}

	public interface DataTransferFeedback {
		public void notifyProgress(int percent);
	}
}
