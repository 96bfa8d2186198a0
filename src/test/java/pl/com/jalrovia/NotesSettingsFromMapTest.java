/*
 * Walks from the main screen into settings and the notes settings dialog, whose rows are clicked
 * by position. Row 2 opens the status dictionary, where a status is added. Row 3 packs the notes
 * database into a zip in the external cache and offers it through a file picker. Row 4 restores
 * that archive after a yes confirmation. Every step waits for a fragment tag, dialog or toast
 * before going on, since these appear asynchronously, and the final checks show that the restore
 * undid a status added after the backup.
 */
package pl.com.jalrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.tapSettingsRow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.forestinfo.ForestMap;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * From the main screen: settings, notes; a status added to the dictionary, then the notes database
 * packed into a backup archive offered to share or save, and that archive restored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class NotesSettingsFromMapTest {

	@Test
	public void statusAddedAndNotesBackedUpAndRestoredFromSettings() throws Exception {
		MainScreen main = MainScreen.open();
		MLasProSettingsActivity settings = main.openSettings();
		tapSettingsRow(settings, SettingsActivity.SettingsAdapterItemId.NOTES_SETTINGS);
		// The notes settings open as a DialogFragment tagged "dialogFragment", so the list is
		// looked up only once that fragment exists.
		main.waitFor(() -> settings.getFragmentManager().findFragmentByTag("dialogFragment") != null);
		ListView notesSettings = ForestMap.find(((DialogFragment) settings.getFragmentManager().findFragmentByTag("dialogFragment"))
				.getDialog().getWindow().getDecorView(), ListView.class);
		// populateItems creates the list's rows, so the clicks by position below have views to act
		// on.
		shadowOf(notesSettings).populateItems();

		// The status dictionary, and a status added to it.
		shadowOf(notesSettings).performItemClick(2);
		Status status = Robolectric.buildActivity(Status.class, shadowOf(settings).getNextStartedActivity()).setup().visible().get();
		status.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_status));
		Intent addIntent = shadowOf(status).getNextStartedActivityForResult().intent;
		Activity add = Robolectric.buildActivity(AddStatus.class, addIntent).setup().get();
		((android.widget.EditText) add.findViewById(R.id.etStatusContent)).setText("Pilne");
		add.findViewById(R.id.bSaveAddStatus).performClick();
		shadowOf(status).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// The new status is the last row once AddStatus's result is fed back.
		assertEquals("Pilne", status.adapter.getItem(status.adapter.getCount() - 1).getStatusText());

		// The backup archive of the project's notes database, offered to save or share.
		shadowOf(notesSettings).performItemClick(3);
		// The file picker fragment appears after the archive is written, so the zip is looked for
		// only after it shows.
		main.waitFor(() -> settings.getFragmentManager().findFragmentByTag("filePickerDialogFragment") != null);
		File[] zips = new File(settings.getExternalCacheDir(), "notes_temp").listFiles();
		// Exactly one archive, named notatki_*.zip. nextElement throws if the zip has no entries,
		// so the next line also proves it is not empty.
		assertEquals(1, zips.length);
		assertEquals(true, zips[0].getName().startsWith("notatki_") && zips[0].getName().endsWith(".zip"));
		assertNotNull(new java.util.zip.ZipFile(zips[0]).entries().nextElement());
		// The database that was archived is the project "main"'s notatki.sqlite under the projects
		// path.
		assertEquals(true, new File(new File(AppProperties.getInstance().getProjectsPath(), "main"), "notatki.sqlite").isFile());

		// The archive restored over a later change, after confirmation; the file picked as the picker hands it on.
		File backup = new File(settings.getExternalFilesDir(null), zips[0].getName());
		java.nio.file.Files.copy(zips[0].toPath(), backup.toPath());
		NotesDatabase db = new NotesDatabase(settings);
		db.open();
		// A status added after the backup, which a real restore must remove.
		db.addStatus("Drugi");
		db.close();
		shadowOf(notesSettings).performItemClick(4);
		main.waitFor(() -> settings.getFragmentManager().findFragmentByTag("dialog") != null);
		// onFilePicked is called directly with the copied archive, in place of a choice made in
		// the picker.
		settings.onFilePicked(backup);
		// Waits until a confirmation dialog is showing with a positive button labelled with the
		// app's yes string, so the click below hits that dialog.
		main.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
				&& settings.getString(pl.com.norveno.android.apps.mlaspro.R.string.yes).contentEquals(
						ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The restore is treated as finished once the success toast appears.
		main.waitFor(() -> settings.getString(pl.com.norveno.android.apps.mlaspro.R.string.settings_notes_restore_success)
				.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		db.open();
		java.util.List<String> statuses = new java.util.ArrayList<>();
		for (StatusItem s : db.getStatus())
			statuses.add(s.getStatusText());
		db.close();
		// "Pilne" was in the archive and stays, while "Drugi" came after the backup and must be
		// gone.
		assertEquals(true, statuses.contains("Pilne"));
		assertEquals(false, statuses.contains("Drugi"));
	}
}
