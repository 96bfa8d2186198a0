/*
 * Combines a local sync server, a shadow of the system download manager that fetches over HTTP,
 * and the main and sync activities, driven through their Robolectric controllers. The server gets
 * an account, a project zip and a current timestamp. The main screen is built with matching
 * credentials, shows the sync button and launches the sync screen. That screen's download is
 * completed by a broadcast carrying the id that the shadow recorded. The unpack service is run by
 * hand, and the sync screen's reload intent is fed back to the first main screen. A new layer with
 * one point is then checked by counting rows in the SQLite files of both projects.
 */
package pl.com.norveno.android.libs.mlasextension.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Coordinate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProMainActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.DatabaseSyncActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import standin.SyncServerStandIn;

/**
 * The sync server holds a newer copy of the project; the main screen asks it on start, shows
 * the sync button, and the button opens the sync screen, which logs in and downloads the project;
 * the project is unpacked and opened; OK's launch intent reaches the main screen that started the sync, which reloads
 * on that project, so a survey layer and its point made there go into it and not into the old project.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class, shadows = ProjectSyncFromMapTest.ServerDownloads.class)
public class ProjectSyncFromMapTest {

	/** The system's download manager, which does not run here: a queried download is fetched with its request's headers. */
	@Implements(DownloadManager.class)
	public static class ServerDownloads extends ShadowDownloadManager {
		/**
		 * Id of the latest enqueued request, kept so the test can broadcast its completion; being
		 * static, it is shared by every instance in the JVM.
		 */
		static long queued;

		@Implementation
		protected long enqueue(DownloadManager.Request request) {
			// The base shadow still records the request, which query later reads back by its id.
			return queued = super.enqueue(request);
		}

		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			// Only the first id of the query is served, so the cursor has one row.
			DownloadManager.Request request = getRequest(shadowOf(query).getIds()[0]);
			MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_LOCAL_FILENAME });
			try {
				// The request's headers are copied onto a real connection, so any headers the sync
				// screen sets reach the server.
				URLConnection connection = new URL(shadowOf(request).getUri().toString()).openConnection();
				for (Pair<String, String> header : shadowOf(request).getRequestHeaders()) {
					connection.addRequestProperty(header.first, header.second);
				}
				File file = File.createTempFile("download", ".zip");
				// The response body is saved to a new temp zip, whose path the cursor reports as
				// the local file name.
				Files.copy(connection.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				cursor.addRow(new Object[] { DownloadManager.STATUS_SUCCESSFUL, file.getAbsolutePath() });
			} catch (IOException e) {
				// An I/O failure becomes a failed status with no file, so the cursor holds one row
				// in either case.
				cursor.addRow(new Object[] { DownloadManager.STATUS_FAILED, null });
			}
			return cursor;
		}
	}

	@Test
	public void syncButtonDownloadsAndOpensProject() throws Exception {
		File served = Files.createTempDirectory("sync").toFile();
		SyncServerStandIn server = MainScreen.onFreePort(300_000, () -> new SyncServerStandIn(SyncServerStandIn.DEFAULT_PORT, served));
		try {
			server.addAccount("lesnik", "tajne");
			// The served project: a package holding its EPSG file.
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(server.getProjectFile()))) {
				zip.putNextEntry(new ZipEntry("prj"));
				// The prj entry holds 2177, which shows up later as the project's EPSG.
				zip.write("2177".getBytes(StandardCharsets.US_ASCII));
			}
			// The timestamp is in seconds, set to now, and projectNeedsSync is asserted true
			// below.
			server.setProjectTimestamp(System.currentTimeMillis() / 1000);
			// The account added to the server is stored as the app's credentials before the main
			// screen is built.
			AppProperties.getInstance().setMeasurementServerLoginCredentials("lesnik");
			AppProperties.getInstance().setMeasurementServerPassCredentials("tajne");
			ActivityController<MLasProMainActivity> controller = Robolectric.buildActivity(MLasProMainActivity.class).setup();
			MainScreen screen = MainScreen.of(controller);
			// The project folder from before the sync, kept to show at the end that nothing new
			// was written to it.
			File oldProject = new File(AppProperties.getInstance().getMetaDbPath()).getParentFile();
			View button = screen.activity.findViewById(R.id.map_view_syncProjectButton);
			screen.waitFor(() -> button.getVisibility() == View.VISIBLE);
			assertEquals(true, MapProjectManager.projectNeedsSync(screen.activity,
					AppProperties.getInstance().getCurrentProjectName()));

			button.performClick();
			// The main screen is paused and stopped, as when the sync screen covers it; the same
			// controller brings it back later.
			controller.pause().stop();
			Intent sync = shadowOf(screen.activity).getNextStartedActivity();
			assertEquals(DatabaseSyncActivity.class.getName(), sync.getComponent().getClassName());
			// The sync screen gets the server's download address on the fixed port as its data.
			assertEquals("http://127.0.0.1:" + SyncServerStandIn.DEFAULT_PORT + "/sync/download", sync.getDataString());
			ActivityController<DatabaseSyncActivity> syncScreen = Robolectric.buildActivity(DatabaseSyncActivity.class, sync).setup();
			DatabaseSyncActivity activity = syncScreen.get();
			DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
			// The test waits until exactly one download request has been queued.
			screen.waitFor(() -> shadowOf(downloads).getRequestCount() == 1);

			// The download finishes, the sync service unpacks the project, which is then opened.
			activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ServerDownloads.queued));
			// Idling delivers the completion broadcast with the id recorded by enqueue, so the
			// sync screen can query the shadow and start the unpack service.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Intent unpack = MainScreen.nextStartedService(activity, DatabaseSyncService.class);
			// The service is run directly, so the unpacking happens on this thread before the
			// status is polled.
			Robolectric.buildService(DatabaseSyncService.class, unpack).create().get().onHandleIntent(unpack);
			TextView status = (TextView) activity.findViewById(R.id.sync_status_msg);
			screen.waitFor(() -> activity.getString(R.string.sync_succeeded).equals(status.getText().toString()));
			// The unpacked project is expected under the name project1, with its EPSG read from
			// the prj entry.
			assertEquals("project1", AppProperties.getInstance().getCurrentProjectName());
			assertEquals(2177, AppProperties.getInstance().getProjectEpsg());
			activity.findViewById(R.id.ok).performClick();
			Intent reload = shadowOf(activity).getNextStartedActivity();
			// The OK button's intent must ask for the map to be reloaded.
			assertTrue(reload.getBooleanExtra("reloadMap", false));
			syncScreen.pause().stop().destroy();

			// The launch intent reaches the main screen that started the sync, which comes back; what is
			// surveyed from it then goes to the synced project.
			controller.newIntent(reload).restart().resume();
			screen = MainScreen.of(controller);
			screen.mapView.getMapComponent().setMapExtent(new MapExtent(500000, 500000, 500400, 500400), -1);
			screen.newSurveyLayer("Drogi", "Punkt", 0);
			MapPoint c = screen.mapView.getMapComponent().getMapCenter();
			screen.recordPoint("drogi", new Coordinate(c.x, c.y), 1);
			File syncedProject = new File(AppProperties.getInstance().getMetaDbPath()).getParentFile();
			assertEquals("project1", syncedProject.getName());
			// The layer's metadata row and its single record must both be in the synced project's
			// files.
			assertEquals(1, count(new File(syncedProject, "meta_db.sqlite"), "SELECT count(*) FROM layer_vector WHERE data_table_name = 'drogi'"));
			assertEquals(1, count(new File(syncedProject, "vectors.sqlite"), "SELECT count(*) FROM drogi"));
			assertEquals(0, count(new File(oldProject, "meta_db.sqlite"), "SELECT count(*) FROM layer_vector WHERE data_table_name = 'drogi'"));
			// In the old project the table must not exist at all; sqlite_master is queried because
			// counting the rows of a missing table would fail.
			assertEquals(0, count(new File(oldProject, "vectors.sqlite"), "SELECT count(*) FROM sqlite_master WHERE name = 'drogi'"));
		} finally {
			server.stop();
		}
	}

	private static long count(File db, String sql) {
		// The database is opened read-only, so the checks leave the project files unchanged, and
		// it is closed in finally even when the query throws.
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			// longForQuery returns the first column of the first row, which here is the count.
			return DatabaseUtils.longForQuery(d, sql, null);
		} finally {
			d.close();
		}
	}
}
