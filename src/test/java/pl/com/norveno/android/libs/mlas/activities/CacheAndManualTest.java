package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.tapSettingsRow;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheDbExtensions;
import pl.com.norveno.android.libs.mlas.dialogs.ClearCacheDialog;
import pl.com.norveno.android.libs.mlas.dialogs.UserManualDownloadDialog;
import pl.com.norveno.android.libs.properties.AppProperties;

import standin.UpdateServerStandIn;

/**
 * The settings' cache row lists the caches with their sizes and clears the TMS tile cache;
 * the help row queues the user manual's download (the test does the download manager's part), opens it,
 * and a second tap opens the stored copy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class CacheAndManualTest {

	@Test
	public void cacheClearedAndManualRequested() throws Exception {
		MainScreen main = MainScreen.open();
		// Tiles fetched earlier: the TMS cache database file.
		File tmsCache = new File(AppProperties.getInstance().getCachePath() + CacheDbExtensions.TMS.dbExtension);
		try (FileOutputStream out = new FileOutputStream(tmsCache)) {
			out.write(new byte[20000]);
		}
		// Settings held by a controller, so that the screen can be turned.
		ActivityController<MLasProSettingsActivity> turned = Robolectric.buildActivity(MLasProSettingsActivity.class,
				main.openSettings().getIntent()).setup();
		MLasProSettingsActivity settings = turned.get();

		// The cache row.
		tapSettingsRow(settings, SettingsActivity.SettingsAdapterItemId.CLEAR_CACHE);
		settings.getFragmentManager().executePendingTransactions();
		ClearCacheDialog dialog = (ClearCacheDialog) settings.getFragmentManager().findFragmentByTag(ClearCacheDialog.TAG);
		assertNotNull("cache dialog not shown", dialog);
		ListView caches = (ListView) dialog.getView().findViewById(R.id.listView1);
		String tmsName = settings.getString(CacheDbExtensions.TMS.nameResId);
		android.view.View[] row = new android.view.View[1];
		main.waitFor(() -> {
			caches.measure(0, 0);
			caches.layout(0, 0, 1000, 2000);
			for (int i = 0; i < caches.getChildCount(); i++) {
				android.widget.TextView name = (android.widget.TextView) caches.getChildAt(i).findViewById(R.id.clear_cache_item_name);
				if (tmsName.contentEquals(name.getText())
						&& caches.getChildAt(i).findViewById(R.id.clear_cache_button).isEnabled()) {
					row[0] = caches.getChildAt(i);
				}
			}
			return row[0] != null;
		});
		row[0].findViewById(R.id.clear_cache_button).performClick();
		// Turned while the clear runs (its work held until then): the dialog and the progress on screen close.
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		turned.recreate();
		settings = turned.get();
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
		main.waitFor(() -> !tmsCache.exists());
		assertNull(settings.getFragmentManager().findFragmentByTag("progressInfoDialog"));
		// The TMS cache was the only one, so the dialog closes with its toast.
		assertEquals(settings.getString(R.string.clear_cache_no_cache_toast), ShadowToast.getTextOfLatestToast());
		assertNull(settings.getFragmentManager().findFragmentByTag(ClearCacheDialog.TAG));

		// The help row.
		tapSettingsRow(settings, SettingsActivity.SettingsAdapterItemId.HELP);
		ShadowDownloadManager downloads = shadowOf((DownloadManager) settings.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		assertEquals(settings.getString(R.string.app_manual_source_url),
				AppProperties.getInstance().getLastAppManualSourceUrl());
		settings.getFragmentManager().executePendingTransactions();
		assertTrue(settings.getFragmentManager().findFragmentByTag(
				pl.com.norveno.android.libs.mlas.dialogs.UserManualDownloadDialog.TAG) != null);
		assertFalse(tmsCache.exists());

		// The download manager's part: the manual fetched from the stand-in (on a free port, as other tests use its
		// own) to the request's destination.
		DownloadManager.Request request = downloads.getRequest(downloads.getRequestCount() - 1);
		UpdateServerStandIn server = new UpdateServerStandIn(0, 1, "MLASPRO", "1");
		try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + shadowOf(request).getUri().getPath()).openStream()) {
			Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath());
		} finally {
			server.stop();
		}
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		settings.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		main.waitFor(() -> true);
		assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
		// A second tap opens the stored copy without downloading it again.
		tapSettingsRow(settings, SettingsActivity.SettingsAdapterItemId.HELP);
		assertEquals(1, downloads.getRequestCount());
		assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());
		// Without the stored copy, a new download; back removes it and closes its dialog.
		new File(new File(AppProperties.getInstance().getProjectsPath()).getParentFile(),
				settings.getString(R.string.app_manual_local_file_path)).delete();
		tapSettingsRow(settings, SettingsActivity.SettingsAdapterItemId.HELP);
		settings.getFragmentManager().executePendingTransactions();
		assertEquals(2, downloads.getRequestCount());
		android.app.Dialog manual = ((UserManualDownloadDialog) settings.getFragmentManager()
				.findFragmentByTag(UserManualDownloadDialog.TAG)).getDialog();
		manual.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		manual.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settings.getFragmentManager().executePendingTransactions();
		assertEquals(1, downloads.getRequestCount());
		assertNull(settings.getFragmentManager().findFragmentByTag(UserManualDownloadDialog.TAG));
	}
}
