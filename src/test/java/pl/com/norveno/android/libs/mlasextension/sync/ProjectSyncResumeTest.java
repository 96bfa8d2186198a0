package pl.com.norveno.android.libs.mlasextension.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mlasextension.activities.DatabaseSyncActivity;
import pl.com.norveno.android.libs.mlasextension.sync.ProjectSyncFromMapTest.ServerDownloads;
import pl.com.norveno.android.libs.properties.AppProperties;
import standin.SyncServerStandIn;

/**
 * The sync screen logs in and downloads the project; the download finishes while the user is
 * in another app, and the sync starts when the screen is back. (One test per class: the
 * application registers its extensions once per run.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class, shadows = ProjectSyncFromMapTest.ServerDownloads.class)
public class ProjectSyncResumeTest {

	@Test
	public void downloadFinishedWhileAwayStartsSync() throws Exception {
		File served = Files.createTempDirectory("sync").toFile();
		SyncServerStandIn server = MainScreen.onFreePort(300_000, () -> new SyncServerStandIn(SyncServerStandIn.DEFAULT_PORT, served));
		try {
			// A password with a character that a query string reserves still logs in.
			server.addAccount("lesnik", "sosna&buk");
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(server.getProjectFile()))) {
				zip.putNextEntry(new ZipEntry("prj"));
				zip.write("2177".getBytes(StandardCharsets.US_ASCII));
			}
			AppProperties.getInstance().setMeasurementServerLoginCredentials("lesnik");
			AppProperties.getInstance().setMeasurementServerPassCredentials("sosna&buk");
			MainScreen screen = MainScreen.open();
			Intent sync = new Intent(screen.activity, DatabaseSyncActivity.class).setAction(Intent.ACTION_VIEW)
					.setData(Uri.parse("http://127.0.0.1:" + SyncServerStandIn.DEFAULT_PORT + "/sync/download"))
					.putExtra(DatabaseSyncActivity.LOGIN_BEFORE_DOWNLOAD_PARAM, true);
			ActivityController<DatabaseSyncActivity> syncScreen = Robolectric.buildActivity(DatabaseSyncActivity.class, sync).setup();
			DatabaseSyncActivity activity = syncScreen.get();
			DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
			screen.waitFor(() -> shadowOf(downloads).getRequestCount() == 1);

			// The user is in another app when the download finishes, so its broadcast is missed;
			// the sync starts once the screen is back.
			syncScreen.pause().stop();
			activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ServerDownloads.queued));
			shadowOf(android.os.Looper.getMainLooper()).idle();
			syncScreen.start().resume();
			MainScreen.nextStartedService(activity, DatabaseSyncService.class);
		} finally {
			server.stop();
		}
	}
}
