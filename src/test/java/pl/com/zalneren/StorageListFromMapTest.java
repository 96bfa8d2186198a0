package pl.com.zalneren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;

import pl.com.jalrovia.NoteStorageControl;
import pl.com.jalrovia.R;
import pl.com.jalrovia.StorageFragments;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.forestinfo.ForestMap;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * From the map: the storage list of the main toolbar on the project's data; a note added to a sub-stock and
 * listed with the stock's notes, whose "show on map" is handed on to the map; a size control of the sub-stock;
 * and "show on map" of the stock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class StorageListFromMapTest {

	private ForestMap f;

	@Test
	public void storageListedFromTheMapWithItsNotesAndShownOnIt() throws Exception {
		f = new ForestMap();
		f.forestTool(4);
		ShadowActivity.IntentForResult started = shadowOf(f.screen.activity).getNextStartedActivityForResult();
		StorageList list = Robolectric.buildActivity(StorageList.class, started.intent).setup().visible().get();
		assertEquals(1, list.adapter.getCount());
		assertEquals("2021000001", list.adapter.getItem(0).getSubStockNr());

		// A note on the sub-stock, from the row's menu.
		rowMenu(list, R.id.menuStorageAddNote);
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		Activity note = Robolectric.buildActivity(StorageFragments.class, add).setup().visible().get();
		f.screen.waitFor(() -> true);
		((EditText) note.findViewById(R.id.etStorageNoteContent)).setText("Stos uszkodzony");
		note.findViewById(R.id.bSaveNoteStorage).performClick();
		assertEquals(true, note.isFinishing());

		// The stock's notes, and the note's place on the map.
		ListView rows = ForestMap.find(list.getWindow().getDecorView(), ListView.class);
		shadowOf(rows).performItemClick(0);
		Intent notesIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		NotesForStorage notes = Robolectric.buildActivity(NotesForStorage.class, notesIntent).setup().visible().get();
		assertEquals(1, notes.adapter.getCount());
		ListView noteRows = ForestMap.find(notes.getWindow().getDecorView(), ListView.class);
		shadowOf(noteRows).populateItems();
		noteRows.getOnItemLongClickListener().onItemLongClick(noteRows, noteRows.getChildAt(0), 0, 0);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menuItemShowNote));
		shadowOf(list).receiveResult(notesIntent, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
		showsSubarea8(list, started.intent);

		// A size control of the sub-stock starts from its harvested quantity and saves both quantities.
		list = Robolectric.buildActivity(StorageList.class, started.intent).setup().visible().get();
		rowMenu(list, R.id.popupMenuItemSizeControl);
		NoteStorageControl control = Robolectric.buildActivity(NoteStorageControl.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("10.5", ((EditText) control.findViewById(R.id.etStorageControlWeight)).getText().toString());
		control.findViewById(R.id.bSaveNoteStoragControl).performClick();
		SQLiteDatabase saved = SQLiteDatabase.openDatabase(new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(),
				"notatki.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = saved.rawQuery("SELECT begin_qty, stock_qty FROM notesTable WHERE note_text LIKE 'Sztuka nr%'", null);
		c.moveToFirst();
		assertEquals(10.5, c.getDouble(0), 0.001);
		assertEquals(3.25, c.getDouble(1), 0.001);
		c.close();
		saved.close();

		// The stock itself, from a new list.
		list = Robolectric.buildActivity(StorageList.class, started.intent).setup().visible().get();
		rowMenu(list, R.id.menuStorageShowObject);
		showsSubarea8(list, started.intent);
	}

	private static void rowMenu(StorageList list, int item) {
		ListView rows = ForestMap.find(list.getWindow().getDecorView(), ListView.class);
		shadowOf(rows).populateItems();
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	/** The list's result, given to the map, brings the map to the stock's subarea (number 8). */
	private void showsSubarea8(StorageList list, Intent started) throws InterruptedException {
		assertEquals(true, list.isFinishing());
		MapComponent map = f.screen.mapView.getMapComponent();
		map.setMapExtent(new MapExtent(600000, 600000, 600400, 600400), -1);
		shadowOf(f.screen.activity).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		f.screen.waitFor(() -> map.getMapCenter().x < 550000);
		assertEquals(f.center.x + 100, map.getMapCenter().x, 1.0);
	}
}
