/*
 * Drives one note through its screens on a ForestMap built by the test. The information screen of
 * subarea 7 starts the note screen, and the saved note then shows on that subarea's notes page and
 * in the AllNotes list. The list is exported to an .xls file on external storage, and its
 * show-on-map result, handed back to the map activity, recentres the map on the subarea. Each step
 * starts from the intent or activity the step before it produced, so the calls must stay in this
 * order.
 */
package pl.com.jalrovia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.forestinfo.ForestMap;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

/**
 * From the map: a note added from the information screen of a tapped subarea and listed there, then the notes list of
 * the main toolbar, exported to a spreadsheet, whose "show on map" brings the map to that subarea.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class NotesFromMapTest {

	@Test
	public void noteAddedFromForestInfoIsListedAndShownOnTheMap() throws Exception {
		ForestMap f = new ForestMap();
		ForestInfoActivity info = f.openForestInfo(7);
		// Clicking the menu item only records an activity start, so the intent is read back and
		// checked for the A7 address before a screen is built from it.
		shadowOf(info).clickMenuItem(pl.com.norveno.android.libs.forestinfo.R.id.forestinfo_menu_add_note);
		Intent add = shadowOf(info).getNextStartedActivity();
		assertEquals(ForestMap.A7, add.getStringExtra("addressForest"));
		// The note screen is built from the captured intent, so it sees exactly the extras the
		// information screen put in.
		Activity note = Robolectric.buildActivity(TaksacjaFragments.class, add).setup().visible().get();
		f.screen.waitFor(() -> true);
		NoteTaksacja.et.setText("Zgryzanie");
		note.findViewById(R.id.bSaveNoteDescription).performClick();
		assertEquals(true, note.isFinishing());
		// The subarea's notes, on the last page of its information screen.
		ListView drawer = (ListView) info.findViewById(pl.com.norveno.android.libs.forestinfo.R.id.left_drawer);
		// Position and id are both 7, which selects the notes page named in the comment above.
		drawer.performItemClick(null, 7, 7);
		f.screen.waitFor(() -> true);
		ListView notes = ForestMap.find(info.findViewById(pl.com.norveno.android.libs.forestinfo.R.id.forest_info_content), ListView.class);
		// One row, because the note saved above is the only one that exists.
		assertEquals(1, notes.getAdapter().getCount());
		assertEquals("Zgryzanie", ((NoteItem) notes.getAdapter().getItem(0)).getNoteText());

		f.forestTool(5);
		// The started intent is kept, because the list's result is delivered against
		// started.intent further down.
		ShadowActivity.IntentForResult started = shadowOf(f.screen.activity).getNextStartedActivityForResult();
		AllNotes list = Robolectric.buildActivity(AllNotes.class, started.intent).setup().visible().get();
		assertEquals(1, list.adapter.getCount());
		assertEquals("Zgryzanie", list.adapter.getItem(0).getNoteText());

		// The list exported to a spreadsheet.
		shadowOf(list).clickMenuItem(R.id.action_save);
		Activity export = Robolectric.buildActivity(Export.class, shadowOf(list).getNextStartedActivity()).setup().visible().get();
		((android.widget.EditText) export.findViewById(R.id.etExportFileName)).setText("notatki");
		export.findViewById(R.id.bSaveExport).performClick();
		f.screen.waitFor(() -> export.isFinishing());
		// A length above 0 shows that the export wrote content, not just an empty file.
		assertEquals(true, new java.io.File(android.os.Environment.getExternalStorageDirectory(), "notes/notatki.xls").length() > 0);

		// Moving the map to an extent around (600200, 600200) first means the wait below for x <
		// 550000 can only pass once the show-note result has moved it.
		f.screen.mapView.getMapComponent().setMapExtent(new MapExtent(600000, 600000, 600400, 600400), -1);
		list.onNoteAction(R.id.menuItemShowNote, list.adapter.getItem(0), 0);
		// onNoteAction only sets the list's result, and the map activity sees it only when
		// receiveResult passes it on.
		shadowOf(f.screen.activity).receiveResult(started.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		f.screen.waitFor(() -> f.screen.mapView.getMapComponent().getMapCenter().x < 550000);
		MapPoint c = f.screen.mapView.getMapComponent().getMapCenter();
		// Each centre coordinate may differ from the subarea's by at most 1.0.
		assertEquals(f.center.x, c.x, 1.0);
		assertEquals(f.center.y, c.y, 1.0);
	}
}
