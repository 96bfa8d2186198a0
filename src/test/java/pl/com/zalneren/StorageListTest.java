/*
 * Builds a small forest SQLite database in the directory from MainScreen.freshProperties and runs
 * StorageList, Statistics and StorageFilter against it under Robolectric. The list gets the file's
 * absolute path as its dbPath extra, and a species picked in StorageFilter goes back to the list
 * as an activity result.
 */
package pl.com.zalneren;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import pl.com.jalrovia.R;
import pl.com.norveno.android.apps.mlaspro.MainScreen;

/** The storage list of a forest database with its statistics, and the list filtered by species. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StorageListTest {

	@Test
	public void storageListedWithStatisticsAndFiltered() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File dir = MainScreen.freshProperties(ctx);
		File forest = new File(dir, "forest.sqlite");
		// Deleting first gives each run an empty database; if the old tables were left in place,
		// the CREATE TABLE statements below would fail.
		forest.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(forest, null);
		db.execSQL("CREATE TABLE f_arodes (arodes_int_num INTEGER, adress_forest TEXT)");
		db.execSQL("CREATE TABLE f_object_measures (plan_pos TEXT, object_ref INTEGER)");
		db.execSQL("CREATE TABLE c_wood_head (stock_nr TEXT, orig_document_nr TEXT, wood_dat TEXT, plan_pos TEXT, arodes_int_num INTEGER)");
		db.execSQL("CREATE TABLE c_wood_pos (stock_nr TEXT, sub_stock_nr TEXT, stock_qty REAL, art_nr TEXT, assort_cd TEXT, tree_length REAL, dm INTEGER, stock_log_qty INTEGER, species_cd TEXT)");
		db.execSQL("INSERT INTO f_arodes VALUES (11, '01-01-1-01-12-a-00')");
		// The head W1 reaches the stand row through arodes_int_num 11, and each position reaches
		// the head through stock_nr W1.
		db.execSQL("INSERT INTO c_wood_head VALUES ('W1', 'R1', '2026-03-01', NULL, 11)");
		db.execSQL("INSERT INTO c_wood_pos VALUES ('W1', '2026000001', 12.5, 'A1', 'WC0', 5.0, 30, 4, 'SO')");
		db.execSQL("INSERT INTO c_wood_pos VALUES ('W1', '2026000002', 3.25, 'A2', 'S2A', 2.5, 12, 20, 'BK')");
		// This position has zero quantity and zero logs; the count of 2 below shows it is not
		// listed.
		db.execSQL("INSERT INTO c_wood_pos VALUES ('W1', '2026000003', 0, 'A2', 'S2A', 2.5, 12, 0, 'BK')");
		// Closed before the activity opens the file, so the rows are written first.
		db.close();

		StorageList list = Robolectric.buildActivity(StorageList.class,
				new Intent(ctx, StorageList.class).putExtra("dbPath", forest.getAbsolutePath())).setup().visible().get();
		assertEquals(2, list.adapter.getCount());

		org.robolectric.android.controller.ActivityController<Statistics> stats = Robolectric.buildActivity(Statistics.class).setup();
		// 15.75 is 12.5 plus 3.25 (plus the zero row), the masses of the positions.
		assertEquals("15.75", ((TextView) stats.get().findViewById(R.id.tvStorageStatisticsMass)).getText().toString());

		list.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_filter));
		Intent filterIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		StorageFilter filter = Robolectric.buildActivity(StorageFilter.class, filterIntent).setup().visible().get();
		// Runs the work queued on the main looper, so the filter screen has finished setting up
		// before the static tvSpecies is used.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		StorageFiltrWood.tvSpecies.performClick();
		android.widget.ListView species = ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getListView();
		assertEquals("BK", species.getAdapter().getItem(0));
		// Picks BK, so only the 3.25 position of species BK remains after filtering.
		species.performItemClick(null, 0, 0);
		filter.findViewById(R.id.bSaveStorageFiltrWood).performClick();
		// Robolectric does not deliver a result by itself, so the filter's result code and intent
		// are handed to the list here.
		shadowOf(list).receiveResult(filterIntent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		assertEquals(1, list.adapter.getCount());
		assertEquals("2026000002", list.adapter.getItem(0).getSubStockNr());

		// Assortments whose first letters are none of W, S, M, K, Z keep a row each in the statistics.
		db = SQLiteDatabase.openDatabase(forest.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("INSERT INTO c_wood_pos VALUES ('W1', '2026000004', 1, 'A3', 'DR', 2.0, 8, 10, 'SO')");
		db.execSQL("INSERT INTO c_wood_pos VALUES ('W1', '2026000005', 2, 'A3', 'OP', 2.0, 8, 10, 'SO')");
		db.close();
		// A fresh list reads the two added rows before Statistics is built, and Statistics takes
		// its figures without any extras.
		Robolectric.buildActivity(StorageList.class,
				new Intent(ctx, StorageList.class).putExtra("dbPath", forest.getAbsolutePath())).setup();
		Statistics all = Robolectric.buildActivity(Statistics.class).setup().get();
		// Each label is followed by three spaces and a line break. In both views DR and OP come
		// after WC0 and S2A, but the two views order WC0 and S2A differently.
		assertEquals("WC0   \nS2A   \nDR   \nOP   \n",
				((TextView) all.findViewById(R.id.tvStorageStatisticsAssortMassLabels)).getText().toString());
		assertEquals("S2A   \nWC0   \nDR   \nOP   \n",
				((TextView) all.findViewById(R.id.tvStorageStatisticsAssort)).getText().toString());
	}
}
