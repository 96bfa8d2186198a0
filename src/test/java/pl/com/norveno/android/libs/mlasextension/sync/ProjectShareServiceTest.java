/*
 * Starts a local sync server on a temp folder and runs the share service for the current project
 * on the test thread. It then waits for the local broadcast that reports the shared project's URL
 * part. The test passes when the server holds a non-empty file under that part. The server is
 * stopped whether or not the test passes.
 */
package pl.com.norveno.android.libs.mlasextension.sync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.properties.AppProperties;
import standin.SyncServerStandIn;

/**
 * The project share service, started by an intent from the main screen, zips the current
 * project and uploads it to the share server, which answers the project's URL part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class ProjectShareServiceTest {

	@Test
	public void sharesCurrentProject() throws Exception {
		File served = Files.createTempDirectory("share").toFile();
		SyncServerStandIn server = MainScreen.onFreePort(300_000, () -> new SyncServerStandIn(SyncServerStandIn.DEFAULT_PORT, served));
		try {
			MainScreen screen = MainScreen.open();
			Intent share = new Intent(screen.activity, DatabaseShareService.class).putExtra(
					DatabaseShareService.PROJECT_NAME_PARAM, AppProperties.getInstance().getCurrentProjectName());
			// resolveService returns null unless the manifest declares a service for this intent.
			assertNotNull("service not declared", screen.activity.getPackageManager().resolveService(share, 0));
			// A one-element array lets the anonymous receiver store the part, because captured
			// locals must be effectively final.
			String[] part = new String[1];
			LocalBroadcastManager.getInstance(screen.activity).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					part[0] = intent.getStringExtra(DatabaseShareService.PROJECT_URL_PARTIAL_PARAM);
				}
			}, new IntentFilter(DatabaseShareService.STATUS_SHARED));
			// onHandleIntent is called directly on the created service, so the zipping and upload
			// start on the test thread.
			Robolectric.buildService(DatabaseShareService.class, share).create().get().onHandleIntent(share);
			screen.waitFor(() -> part[0] != null);
			assertTrue(server.getShared(part[0]).length() > 0);
		} finally {
			// Stopping in finally releases the server's port even when an assertion fails.
			server.stop();
		}
	}
}
