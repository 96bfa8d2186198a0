/*
 * Builds each field-note screen with Robolectric on a notes database that every test recreates.
 * Notes, templates and statuses are added through the screens or straight through NotesDatabase,
 * then read back through allNotes or the database. pick, idle and sortBy drive the dialogs, the
 * main looper and the OrderBy round trip that the tests share. Screens started for a result are
 * built from the captured intent, and their result is fed back with receiveResult, because nothing
 * else delivers it.
 */
package pl.com.jalrovia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import pl.com.norveno.android.apps.mlaspro.MainScreen;

/** The field notes, driven through their screens on a notes database made here. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotesScreensTest {
	/**
	 * Two subarea addresses; the sort test relies on A1 coming before A2 when the strings are
	 * compared.
	 */
	static final String A1 = "01-01-1-01-12-a-00", A2 = "01-01-1-01-13-b-00";
	Context ctx;
	File notesFile;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// freshProperties gives the properties directory, and the notes database file sits in it
		// under DATABASE_TABLE + ".sqlite".
		File dir = MainScreen.freshProperties(ctx);
		notesFile = new File(dir, NotesDatabase.DATABASE_TABLE + ".sqlite");
		// The file is deleted so that no notes, templates or statuses carry over from an earlier
		// test.
		notesFile.delete();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so dialogs and fragment setup posted there are
		// finished before views are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the row with this text in the latest single-choice dialog. */
	private static void pick(String text) {
		ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		// Each adapter item is compared by its toString, and the first match is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(text)) {
				list.performItemClick(null, i, i);
				return;
			}
		// Thrown when no row matches, so the test fails and names the missing text.
		throw new AssertionError("no " + text);
	}

	/**
	 * Opens a note screen for the address, sets the text, chooses the "to control" status through
	 * the status dialog and saves. The activity is returned so the caller can check it.
	 */
	private Activity addTaksacjaNote(String address, String text) {
		Activity a = Robolectric.buildActivity(TaksacjaFragments.class,
				new Intent(ctx, TaksacjaFragments.class).putExtra("addressForest", address)).setup().visible().get();
		idle();
		NoteTaksacja.et.setText(text);
		NoteTaksacja.tvStatus.performClick();
		pick(ctx.getString(R.string.database_note_status_to_control));
		a.findViewById(R.id.bSaveNoteDescription).performClick();
		return a;
	}

	private Activity estimationScreen() {
		// Extras for an estimation note at A2: nrRapt 7, year 2026, type S and activity TWP.
		Intent i = new Intent(ctx, EstimationFragments.class).putExtra("addressForest", A2).putExtra("nrRapt", 7)
				.putExtra("year", "2026").putExtra("type", "S").putExtra("activityCd", "TWP");
		Activity a = Robolectric.buildActivity(EstimationFragments.class, i).setup().visible().get();
		idle();
		return a;
	}

	private ArrayList<NoteItem> allNotes() {
		NotesDatabase db = new NotesDatabase(ctx);
		db.open();
		// Empty strings in every filter slot, with the final 2 passed as it stands. The tests rely
		// on the returned list putting notes in the order they were added.
		ArrayList<NoteItem> notes = db.getFiteredNotes("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", 2);
		// Each call opens and closes its own connection.
		db.close();
		return notes;
	}

	@Test
	public void notesOfTwoTypesAddedAndDatesOutOfOrderRefused() {
		// A template is appended to the note text as TemplatesToPosition would return it.
		Activity a = Robolectric.buildActivity(TaksacjaFragments.class,
				new Intent(ctx, TaksacjaFragments.class).putExtra("addressForest", A1)).setup().visible().get();
		idle();
		// The trailing space joins the template, so the text "Uszkodzenia " with "od zwierzyny"
		// becomes "Uszkodzenia od zwierzyny", as checked below.
		NoteTaksacja.et.setText("Uszkodzenia ");
		a.findViewById(R.id.IVaddTemplate).performClick();
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(TemplatesToPosition.class.getName(), started.getComponent().getClassName());
		// Result code 4 with a Template extra, handed back by hand because the template screen is
		// never built.
		shadowOf(a).receiveResult(started, 4, new Intent().putExtra("Template", "od zwierzyny"));
		a.findViewById(R.id.bSaveNoteDescription).performClick();
		assertTrue(a.isFinishing());

		Activity e = estimationScreen();
		NoteEstimation.et.setText("Szacunek zaniżony");
		NoteEstimationRecommendation.tvCompletion.setText("2099-01-10");
		// A realization date of 2099-01-05 falls before the completion date of 2099-01-10, so the
		// save is refused with a toast and the count stays at the single earlier note.
		NoteEstimationRecommendation.tvDateOfRealization.setText("2099-01-05");
		NoteEstimationRecommendation.etRecommendationContent.setText("Poprawić");
		e.findViewById(R.id.bSaveEstimation).performClick();
		assertEquals(ctx.getString(R.string.messageRealizationDateBeforeCompletion), ShadowToast.getTextOfLatestToast());
		assertEquals(1, allNotes().size());

		// 2099-01-20 is after the completion date, so the second save goes through and the count
		// becomes 2.
		NoteEstimationRecommendation.tvDateOfRealization.setText("2099-01-20");
		e.findViewById(R.id.bSaveEstimation).performClick();
		ArrayList<NoteItem> notes = allNotes();
		assertEquals(2, notes.size());
		assertEquals("Uszkodzenia od zwierzyny", notes.get(0).getNoteText());
		assertEquals(1, notes.get(0).getNoteType());
		// The estimation note is stored with type 8, and a recommendation id above 0 shows that
		// its recommendation was saved with it.
		assertEquals(8, notes.get(1).getNoteType());
		assertTrue(notes.get(1).getRecommendationIdType() > 0);
	}

	@Test
	public void compilationNoteEditedKeepsItsNumber() {
		NotesDatabase db = new NotesDatabase(ctx);
		db.open();
		// A compilation note added straight to the database with 11 and 22 as its last two
		// numbers. Opening it by NoteId and saving it unchanged must leave the compilation number
		// at 22.
		db.addNoteToCompilation(A1, "Zestawienie", "2026-01-05", "", "123456789", "PZ", "TWP", "CW-P", 11, 22);
		db.close();
		int id = allNotes().get(0).getNoteID();
		Activity a = Robolectric.buildActivity(CompilationFragments.class,
				new Intent(ctx, CompilationFragments.class).putExtra("NoteId", id)).setup().visible().get();
		idle();
		a.findViewById(R.id.bSaveCompilation).performClick();
		db.open();
		assertEquals(22, db.getNoteDetails(id).noteDetails.compilation);
		db.close();
	}

	@Test
	public void templateDeletedFromTypeListIsTheOneChosen() {
		NotesDatabase db = new NotesDatabase(ctx);
		db.open();
		// Templates of types 2 and 1, stored in that order, so deleting the wrong row would leave
		// the type 1 template instead.
		db.addTemplate("Innego typu", 2);
		db.addTemplate("Do usuniecia", 1);
		db.close();
		TemplatesToPosition t = Robolectric.buildActivity(TemplatesToPosition.class,
				new Intent(ctx, TemplatesToPosition.class).putExtra("TemplateType", 1)).setup().visible().get();
		// The list holds type 1 only, so its first row is the second template stored.
		ListView list = t.getListView();
		// The long-click listener is called directly for position 0, with a new View as the
		// popup's anchor.
		list.getOnItemLongClickListener().onItemLongClick(list, new View(t), 0, 0);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuItemDeleteTemplate));
		// The delete only happens after the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		db.open();
		ArrayList<TemplateItem> left = db.getTemplates();
		db.close();
		assertEquals(1, left.size());
		assertEquals("Innego typu", left.get(0).getTemplateText());
	}

	/** Picks an order in the OrderBy screen started from the list. */
	private void sortBy(AllNotes list, String option) {
		// The sort item starts OrderBy for a result. The option is chosen through the tvOrderBy
		// dialog, and the screen's result is fed back so the list reorders.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.action_sort));
		Intent orderIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		Activity order = Robolectric.buildActivity(OrderBy.class, orderIntent).setup().get();
		order.findViewById(R.id.tvOrderBy).performClick();
		pick(option);
		order.findViewById(R.id.bSaveOrder).performClick();
		shadowOf(list).receiveResult(orderIntent, shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
	}

	@Test
	public void notesListedFilteredSortedAndShownOnMap() {
		// Adding A2 before A1 means the ascending sort below has to move A1 to the front.
		addTaksacjaNote(A2, "Druga");
		addTaksacjaNote(A1, "Pierwsza");
		Activity e = estimationScreen();
		NoteEstimation.et.setText("Szacunek");
		e.findViewById(R.id.bSaveEstimation).performClick();

		AllNotes list = Robolectric.buildActivity(AllNotes.class).setup().visible().get();
		// Three notes: two added through addTaksacjaNote and one estimation note.
		assertEquals(3, list.adapter.getCount());

		// Filter by type through the filter screen.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
		Intent filterIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		Activity filter = Robolectric.buildActivity(NotesFilter.class, filterIntent).setup().visible().get();
		idle();
		// Filtering on the description type leaves the two notes added through addTaksacjaNote and
		// drops the estimation note, giving 2.
		FiltrGeneral.tvFilterNotetype.setText(ctx.getString(R.string.database_type_description));
		filter.findViewById(R.id.bSaveFiltrGeneral).performClick();
		shadowOf(list).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		assertEquals(2, list.adapter.getCount());
		// Sorted by address, ascending (option 3 of OrderBy), then descending.
		sortBy(list, ctx.getString(R.string.OrderByOption3));
		assertEquals(A1, list.adapter.getItem(0).getNoteAddress());
		sortBy(list, ctx.getString(R.string.OrderByOption4));
		assertEquals(A2, list.adapter.getItem(0).getNoteAddress());

		// After the descending sort, row 1 holds A1, so the map result must carry A1 under
		// "address_forest".
		list.onNoteAction(R.id.menuItemShowNote, list.adapter.getItem(1), 1);
		assertEquals(AllNotes.NOTE_SHOW_MAP_POSITION, shadowOf(list).getResultCode());
		assertEquals(A1, shadowOf(list).getResultIntent().getStringExtra("address_forest"));
	}

	@Test
	public void notesOfVersion1DatabaseKeptOnUpgrade() {
		NotesDatabase db = new NotesDatabase(ctx);
		db.open();
		// The plan value 123456789 is checked after the upgrade, so a column lost in the rename
		// would fail the test.
		db.addNoteToPlan(A1, "Stara", "2026-01-05", "", "123456789", "PZ", "TWP");
		db.close();
		// Version 1 named the plan position column plan_poz.
		SQLiteDatabase old = SQLiteDatabase.openDatabase(notesFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		old.execSQL("ALTER TABLE " + NotesDatabase.DATABASE_TABLE_NOTE + " RENAME COLUMN plan_pos TO plan_poz");
		// setVersion writes SQLite's user_version, so the next open sees a version 1 file with the
		// old column name.
		old.setVersion(1);
		old.close();

		// Opening through allNotes is the first open after the downgrade, and the note's text must
		// survive it.
		ArrayList<NoteItem> notes = allNotes();
		assertEquals("Stara", notes.get(0).getNoteText());
		db.open();
		assertEquals("123456789", db.getNoteDetails(notes.get(0).getNoteID()).noteDetails.plan);
		db.close();
	}

	@Test
	public void notesExportedToXls() throws Exception {
		addTaksacjaNote(A1, "Do eksportu");
		ArrayList<Integer> ids = new ArrayList<>();
		// Every stored note id goes into the "List" extra, so the export covers all notes.
		for (NoteItem n : allNotes())
			ids.add(n.getNoteID());
		Activity export = Robolectric.buildActivity(Export.class,
				new Intent(ctx, Export.class).putIntegerArrayListExtra("List", ids)).setup().visible().get();
		((android.widget.EditText) export.findViewById(R.id.etExportFileName)).setText("notatki");
		export.findViewById(R.id.bSaveExport).performClick();
		// Waits up to 200 rounds of 20 ms, about 4 seconds, for the export screen to finish,
		// idling the main looper each round so work posted back to it can run.
		for (int i = 0; i < 200 && !export.isFinishing(); i++) {
			Thread.sleep(20);
			idle();
		}
		File xls = new File(Environment.getExternalStorageDirectory(), "notes/notatki.xls");
		assertTrue(xls.exists());
		// The .xls is read with Apache POI: row 0 holds the headings, and row 1 holds the one
		// note, with its type in column 0, address in column 2 and text in column 6.
		try (HSSFWorkbook wb = new HSSFWorkbook(new FileInputStream(xls))) {
			HSSFSheet sheet = wb.getSheetAt(0);
			assertEquals(ctx.getString(R.string.heading_type), sheet.getRow(0).getCell(0).getStringCellValue());
			assertEquals(ctx.getString(R.string.database_type_description), sheet.getRow(1).getCell(0).getStringCellValue());
			assertEquals(A1, sheet.getRow(1).getCell(2).getStringCellValue());
			assertEquals("Do eksportu", sheet.getRow(1).getCell(6).getStringCellValue());
		}
		// After writing the file, the export screen starts an ACTION_VIEW intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(export).getNextStartedActivity().getAction());
	}

	@Test
	public void templateAndStatusAddedAndUsed() {
		Activity status = Robolectric.buildActivity(Status.class).setup().visible().get();
		status.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_status));
		Intent addIntent = shadowOf(status).getNextStartedActivityForResult().intent;
		Activity add = Robolectric.buildActivity(AddStatus.class, addIntent).setup().get();
		((android.widget.EditText) add.findViewById(R.id.etStatusContent)).setText("Pilne");
		add.findViewById(R.id.bSaveAddStatus).performClick();
		// The status list only learns of the new status when AddStatus's result is fed back, and
		// the new status is then its last row.
		shadowOf(status).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals("Pilne", ((Status) status).adapter.getItem(((Status) status).adapter.getCount() - 1).getStatusText());

		Activity template = Robolectric.buildActivity(AddTemplate.class).setup().get();
		((android.widget.EditText) template.findViewById(R.id.etTemplateContent)).setText("Zgryzanie");
		// The template is saved with no result handling; the note screen later finds it through
		// the database.
		template.findViewById(R.id.bSaveAddTemplate).performClick();

		// Both are offered on a new note.
		Activity a = Robolectric.buildActivity(TaksacjaFragments.class,
				new Intent(ctx, TaksacjaFragments.class).putExtra("addressForest", A1)).setup().visible().get();
		idle();
		NoteTaksacja.tvStatus.performClick();
		pick("Pilne");
		a.findViewById(R.id.IVaddTemplate).performClick();
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		NotesDatabase db = new NotesDatabase(ctx);
		db.open();
		// The database is queried with the same TemplateType the note screen sent, or -1 if the
		// extra were absent, and "Zgryzanie" must be the first entry.
		assertEquals("Zgryzanie", db.getTemplatesToPosition(started.getIntExtra("TemplateType", -1)).get(0).text);
		db.close();
		a.findViewById(R.id.bSaveNoteDescription).performClick();
		// The status picked from the dialog is stored with the saved note.
		assertEquals("Pilne", allNotes().get(0).getNoteStatus());
	}
}
