package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.tapSettingsRow;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheDbExtensions;
import pl.com.norveno.android.libs.mlas.dialogs.ClearCacheDialog;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * J56: the settings' cache row lists the caches with their sizes and clears the TMS tile cache;
 * J57: the help row queues the user manual's download (DownloadManager does not run here).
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
		MLasProSettingsActivity settings = main.openSettings();

		// J56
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
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		main.waitFor(() -> !tmsCache.exists());

		// J57
		tapSettingsRow(settings, SettingsActivity.SettingsAdapterItemId.HELP);
		ShadowDownloadManager downloads = shadowOf((DownloadManager) settings.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(1, downloads.getRequestCount());
		assertEquals(settings.getString(R.string.app_manual_source_url),
				AppProperties.getInstance().getLastAppManualSourceUrl());
		settings.getFragmentManager().executePendingTransactions();
		assertTrue(settings.getFragmentManager().findFragmentByTag(
				pl.com.norveno.android.libs.mlas.dialogs.UserManualDownloadDialog.TAG) != null);
		assertFalse(tmsCache.exists());
	}
}
