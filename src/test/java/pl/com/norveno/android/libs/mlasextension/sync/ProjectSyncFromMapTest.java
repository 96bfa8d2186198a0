package pl.com.norveno.android.libs.mlasextension.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.DatabaseSyncActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import standin.SyncServerStandIn;

/**
 * J38: the sync server holds a newer copy of the project; the main screen asks it on start, shows
 * the sync button, and the button opens the sync screen, which logs in and downloads the project.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class ProjectSyncFromMapTest {

	@Test
	public void syncButtonAppearsAndStartsProjectDownload() throws Exception {
		SyncServerStandIn server = new SyncServerStandIn(SyncServerStandIn.DEFAULT_PORT, Files.createTempDirectory("sync").toFile());
		try {
			server.addAccount("lesnik", "tajne");
			Files.write(server.getProjectFile().toPath(), new byte[] { 'P', 'K' });
			server.setProjectTimestamp(System.currentTimeMillis() / 1000);
			AppProperties.getInstance().setMeasurementServerLoginCredentials("lesnik");
			AppProperties.getInstance().setMeasurementServerPassCredentials("tajne");
			MainScreen screen = MainScreen.open();
			View button = screen.activity.findViewById(R.id.map_view_syncProjectButton);
			screen.waitFor(() -> button.getVisibility() == View.VISIBLE);
			assertEquals(true, MapProjectManager.projectNeedsSync(screen.activity,
					AppProperties.getInstance().getCurrentProjectName()));

			button.performClick();
			Intent sync = shadowOf(screen.activity).getNextStartedActivity();
			assertEquals(DatabaseSyncActivity.class.getName(), sync.getComponent().getClassName());
			assertEquals("http://127.0.0.1:" + SyncServerStandIn.DEFAULT_PORT + "/sync/download", sync.getDataString());
			DatabaseSyncActivity activity = Robolectric.buildActivity(DatabaseSyncActivity.class, sync).setup().get();
			DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
			screen.waitFor(() -> shadowOf(downloads).getRequestCount() == 1);
		} finally {
			server.stop();
		}
	}
}
