/*
 * Fills a fresh notes database with one note, places six old backup zips in the backup folder, and
 * then calls the auto-backup service's intent handler directly, so it runs at once on the test
 * thread. Afterward the folder must hold exactly the count from the
 * notes_auto_backup_remaining_files integer resource. The one new zip must contain a non-empty
 * .sqlite entry named after itself, and the stored time of the last auto backup must be no older
 * than the start of the run.
 */
package pl.com.norveno.android.apps.mlaspro.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.zip.ZipFile;

import pl.com.jalrovia.NotesDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.libs.properties.AppProperties;

/** The automatic backup zips the notes database and keeps only the newest backups. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotesAutoBackupServiceTest {

	@Test
	public void notesDatabaseBackedUpAndOldBackupsPruned() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The returned directory is where the intent below expects notatki.sqlite to be.
		File dir = MainScreen.freshProperties(ctx);
		NotesDatabase db = new NotesDatabase(ctx);
		db.open();
		db.addNoteToOpisTaksacyjny("01-01-1-01-12-a-00", "Kopia", "2026-01-02", "");
		db.close();

		File backups = new File(Environment.getExternalStorageDirectory(), "mLas Pro");
		// Robolectric reports external storage as removed unless told otherwise, and the service
		// needs it mounted.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backups.mkdirs();
		// Registers block counts for the backup folder, so a free-space check through StatFs does
		// not see an empty disk.
		org.robolectric.shadows.ShadowStatFs.registerStats(backups, 100000, 50000, 50000);
		// Six empty files named with the same notatki_ prefix and .zip suffix as real backups are
		// the candidates for pruning.
		for (int i = 1; i <= 6; i++)
			new File(backups, "notatki_2020-01-0" + i + "_10.00.zip").createNewFile();

		// Taken before the service runs, so the stored timestamp of this backup must be at or
		// after it.
		long before = System.currentTimeMillis();
		Intent intent = new Intent(ctx, NotesAutoBackupService.class)
				.putExtra(NotesAutoBackupService.NOTES_FILE_PATH, new File(dir, "notatki.sqlite").getAbsolutePath());
		NotesAutoBackupService service = Robolectric.buildService(NotesAutoBackupService.class, intent).create().get();
		// The handler is called directly so the work runs synchronously, because building the
		// service only runs onCreate.
		service.onHandleIntent(intent);

		File[] left = backups.listFiles();
		assertEquals(ctx.getResources().getInteger(pl.com.norveno.android.apps.mlaspro.R.integer.notes_auto_backup_remaining_files), left.length);
		File newest = null;
		// The only file not from the planted set is the new backup. If none was written, newest
		// stays null and ZipFile throws.
		for (File f : left)
			if (!f.getName().startsWith("notatki_2020"))
				newest = f;
		try (ZipFile zip = new ZipFile(newest)) {
			// The entry is looked up by the zip's own name with .sqlite in place of .zip.
			assertTrue(zip.getEntry(newest.getName().replace(".zip", ".sqlite")).getSize() > 0);
		}
		assertTrue(AppProperties.getInstance().getLastTimeStampOfAutoNotesBackup() >= before);
	}
}
