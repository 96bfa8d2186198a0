/*
 * Tests the forest information and search screens directly, without the map. Before each test the
 * app properties are pointed at a project in the files directory, and a small description database
 * is written. The info screen is opened with the extras a map tap gives, and searches are started
 * with the extras the map's search gives. The search service is run synchronously, and idle drives
 * the background queries and the main looper, so each check sees the finished state. Selections
 * are read back from the database through selected().
 */
package pl.com.norveno.android.libs.forestinfo.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.libs.forestinfo.R;
import pl.com.norveno.android.libs.forestinfo.activities.fragments.WorkFragment;
import pl.com.norveno.android.libs.forestinfo.data.models.ACostEntry;
import pl.com.norveno.android.libs.forestinfo.views.TableGridView;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * On a small SILP database, started with the extras the map's forest tools give:
 * the information screen of a subarea, and subarea searches combined into one selection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ForestInfoScreensTest {

	/**
	 * Description database written before each test and passed to every screen by its path.
	 */
	private File db;

	@Before
	public void silpDatabase() {
		Application app = RuntimeEnvironment.getApplication();
		// The properties singleton outlives a single test in the same process, so it is only
		// initialised when missing.
		if (AppProperties.getInstance() == null)
			AppProperties.initInstance(app, "forestinfo_test");
		// A project, as the app always has: the notes database sits next to its meta database.
		AppProperties.getInstance().setExternalStoragePath(app.getFilesDir().getAbsolutePath());
		AppProperties.getInstance().changeProject(app, "forestinfo");
		// Only subarea 7 has full description rows. Species rows give SO to 7 (age 65) and 8 (age
		// 30) and BK to 9 (age 90), which the search tests rely on.
		db = new File(app.getFilesDir(), "vectors.sqlite");
		SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
		for (String sql : new String[] {
				"CREATE TABLE f_arodes(arodes_int_num INTEGER, adress_forest TEXT, arodes_typ_cd TEXT, order_key TEXT)",
				"INSERT INTO f_arodes VALUES(7,'01-23-4-05-123   -a   -00','WYDZIEL','1'),(8,'01-23-4-05-124   -b   -00','WYDZIEL','2'),(9,'01-23-4-05-125   -c   -00','WYDZIEL','3')",
				"CREATE TABLE f_subarea(arodes_int_num INTEGER, sub_area REAL, area_type_cd TEXT, site_type_cd TEXT)",
				"INSERT INTO f_subarea VALUES(7,2.35,'D-STAN','BMśw')",
				"CREATE TABLE f_arod_storey(arodes_int_num INTEGER, storey_cd TEXT, storey_rank_order INTEGER, density_cd TEXT)",
				"INSERT INTO f_arod_storey VALUES(7,'DRZEW',1,'UM')",
				"CREATE TABLE f_storey_species(arodes_int_num INTEGER, storey_cd TEXT, species_cd TEXT, species_rank_order INTEGER, species_age INTEGER, part_cd TEXT)",
				"INSERT INTO f_storey_species VALUES(7,'DRZEW','SO',1,65,'10'),(8,'DRZEW','SO',1,30,'10'),(9,'DRZEW','BK',1,90,'10')",
				"CREATE TABLE f_object_measures(plan_pos INTEGER, object_ref INTEGER, plan_year INTEGER, plan_type_cd TEXT, measure_cd TEXT)",
				"INSERT INTO f_object_measures VALUES(1000123456789,7,2021,'PU','TP')",
				"CREATE TABLE a_cost_entry(arodes_int_num INTEGER, plan_pos INTEGER, activity_cd TEXT, booking_dat TEXT, qty_1 REAL, unit_cd TEXT)",
				"INSERT INTO a_cost_entry VALUES(7,1000123456789,'CIĘCIE','2021-05-06',12.5,'M3')",
				"CREATE TABLE c_wood_head(stock_nr TEXT, arodes_int_num INTEGER, plan_pos INTEGER, orig_document_nr TEXT, orig_document_dat TEXT, wod_category_fl TEXT, wood_dat TEXT)",
				"INSERT INTO c_wood_head VALUES('W1',7,1000123456789,'R1','2021-05-07','W','2021-05-07')",
				"CREATE TABLE c_wood_pos(stock_nr TEXT, sub_stock_nr TEXT, art_nr TEXT, species_cd TEXT, assort_cd TEXT, dm INTEGER, tree_length REAL, begin_qty REAL, stock_qty REAL, begin_log_qty REAL, stock_log_qty REAL, quitt_dat TEXT)",
				"INSERT INTO c_wood_pos VALUES('W1','1','S2A','SO','S2',20,4,10.5,3.25,20,5,NULL)",
				"CREATE TABLE ac_lok(lok INTEGER, object_ref INTEGER, typ_szac TEXT, rok INTEGER, gr_czynn TEXT)",
				"CREATE TABLE ac_opispow(lok INTEGER, dat_wprow TEXT, dat_kor TEXT)",
				"CREATE TABLE ac_udz_prj(lok INTEGER, gat_kod TEXT, gat_kod_o TEXT, gat_kod_p TEXT, s2a_kr_obl INTEGER, s2a_kr_prj INTEGER, s2b_kr_obl INTEGER, s2b_kr_prj INTEGER)",
				"CREATE TABLE ac_masy2(lok INTEGER, gat_kod TEXT, kl_grub TEXT, kl_dlug TEXT, sortyment TEXT, masa REAL)",
				"CREATE TABLE ac_masy_prj(lok INTEGER, gat_kod TEXT, kl_grub TEXT, kl_dlug TEXT, sortyment TEXT, masa_prop REAL, masa_obl REAL)",
				"CREATE TABLE mli_measures(plan_year INTEGER)",
				"CREATE TABLE mlas_selection (selection_id INTEGER PRIMARY KEY AUTOINCREMENT, referenced_table TEXT, referenced_column TEXT, referenced_crs INTEGER, selection_timestamp TEXT, description TEXT, search_type TEXT, search_filters TEXT)",
				"CREATE TABLE mlas_selection_integer_item (selection_id INTEGER NOT NULL, referenced_id INTEGER NOT NULL, PRIMARY KEY (selection_id, referenced_id))" })
			d.execSQL(sql);
		// Closed before any screen opens the same file.
		d.close();
	}

	@Test
	public void infoOfATappedSubareaShowsItsDescriptionStoreysWorksAndWood() throws Exception {
		// Title, inventory field, storey species, works and wood all come from the rows written
		// for subarea 7.
		ForestInfoActivity info = openInfo();
		idle();
		assertEquals("Taksacja (123 a)", info.getActionBar().getTitle().toString());
		assertEquals("D-STAN", ((TextView) info.findViewById(R.id.forestinfo_inventory_subarea_area_type)).getText().toString());

		// Page 1 of the info pager holds the storeys; the first row of its second grid is expected
		// to start with the species SO.
		Fragment storeys = page(info, 1);
		assertEquals("SO", ((String[]) firstRow(storeys.getView(), 1))[0]);

		ListView drawer = (ListView) info.findViewById(R.id.left_drawer);
		// Drawer item 3 shows the works; the first row of the first grid is the cost entry written
		// for 7.
		drawer.performItemClick(null, 3, 3);
		idle();
		assertEquals("CIĘCIE", ((ACostEntry) firstRow(info.findViewById(R.id.forest_info_content), 0)).getActivityCd());

		// Drawer item 2 shows the wood. On page 1 the third column of the first row is the
		// quantity 10.5, expected in the default-locale "%.2f" format.
		drawer.performItemClick(null, 2, 2);
		idle();
		Fragment article = page(info, 1);
		assertEquals(String.format("%.2f", 10.5f), ((String[]) firstRow(article.getView(), 0))[2]);

		// The wood stock shown by document, then an estimates' parcel search still running when its tab is left.
		info.getSupportFragmentManager().findFragmentById(R.id.forest_info_content)
				.onOptionsItemSelected(new RoboMenuItem(R.id.forestinfo_woodstock_settings_action));
		// Item 1 of the settings dialog picks the document view.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		// Drawer item 6 opens the estimates screen. Page 2 is selected and a context action sent
		// to it before the drawer returns to item 0.
		drawer.performItemClick(null, 6, 6);
		idle();
		Fragment szac = info.getSupportFragmentManager().findFragmentById(R.id.forest_info_content);
		page(szac, 2);
		szac.onContextItemSelected(new RoboMenuItem(R.id.forestinfo_menu_select_none));
		drawer.performItemClick(null, 0, 0);
		idle();
		// Returning to the inventory must bring back the same title.
		assertEquals("Taksacja (123 a)", info.getActionBar().getTitle().toString());
	}

	/** A work booked with no date, on a short plan number that has no measure row. */
	@Test
	public void noteWithoutCommentOnAWorkWithoutDateOrMeasureIsSaved() throws Exception {
		// Inserted before the screen opens so the works list loads it; plan number 12345 matches
		// no f_object_measures row and the booking date is NULL.
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		d.execSQL("INSERT INTO a_cost_entry VALUES(7,12345,'SADZENIE',NULL,1,'HA')");
		d.close();
		ForestInfoActivity info = openInfo();
		idle();
		((ListView) info.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
		idle();
		assertEquals("SADZENIE", ((ACostEntry) firstRow(info.findViewById(R.id.forest_info_content), 0)).getActivityCd());
		// Context info for row 0 with no target view and id 0; RoboMenuItem is subclassed so that
		// getMenuInfo hands this row to the fragment.
		final ContextMenu.ContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(null, 0, 0);
		((WorkFragment) info.getSupportFragmentManager().findFragmentById(R.id.forest_info_content))
				.onContextItemSelected(new RoboMenuItem(R.id.forestinfo_menu_add_note_without_comment) {
					@Override
					public ContextMenu.ContextMenuInfo getMenuInfo() {
						return row;
					}
				});
		// The notes database notatki.sqlite lives in the folder of the project's meta database.
		SQLiteDatabase notes = SQLiteDatabase.openDatabase(new File(new File(AppProperties.getInstance().getMetaDbPath()).getParent(), "notatki.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = notes.rawQuery("SELECT plan_pos, plan_type_cd, booking_date FROM notesTable WHERE activity_cd='SADZENIE'", null);
		// Exactly one note is expected: plan_pos as the text "12345", plan_type_cd null, since no
		// measure row exists for that plan number, and the missing booking date stored as an empty
		// string.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("12345", c.getString(0));
		assertEquals(null, c.getString(1));
		assertEquals("", c.getString(2));
		c.close();
		notes.close();
	}

	/** The screen is paused, or stopped, while a search that finds nothing runs after one that found some. */
	@Test
	public void searchEndingWhileTheScreenIsPausedOrStoppedShowsNoResults() throws Exception {
		// A SO search first leaves a non-empty selection, so the empty search that follows runs
		// after one that found something.
		search("NEW", "SO", null);
		// DB matches no species row, so nothing is found; the no-results alert must still appear
		// once the paused screen is resumed.
		search("NEW", "DB", null, "pause");
		assertEquals("Nic nie znaleziono", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Clears the recorded dialogs so the check after the stopped run cannot see the paused
		// run's alert.
		ShadowAlertDialog.reset();
		search("NEW", "DB", null, "stop");
		assertEquals("Nic nie znaleziono", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void searchesBySpeciesAndAgeCombineIntoOneSelection() throws Exception {
		search("NEW", "SO", null);
		// SO matches subareas 7 and 8.
		assertEquals("7,8", selected());
		// Intersecting with age ≥ 60 keeps 7 (age 65) and drops 8 (age 30).
		search("INTERSECT", "SO", "60");
		assertEquals("7", selected());
		// A wildcard NEW search followed by subtracting BK (subarea 9) must leave 7 and 8.
		search("NEW", "*", null);
		search("SUBSTRACT", "BK", null);
		assertEquals("7,8", selected());

		// A search that finds nothing shows the alert and leaves the previous selection as it was.
		search("NEW", "DB", null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Nic nie znaleziono", shadowOf(alert).getMessage().toString());
		assertEquals("7,8", selected());
	}

	/** The info screen of subarea 7, as a tap on the map opens it. */
	private ForestInfoActivity openInfo() {
		// Extras as a map tap passes them: subarea 7, this test's database and the full app type.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForestInfoActivity.class);
		intent.putExtra("key_arod_id", 7);
		intent.putExtra("key_db_path", db.getPath());
		intent.putExtra("key_app_type", ForestInfoActivity.AppType.FULL.toString());
		return Robolectric.buildActivity(ForestInfoActivity.class, intent).setup().get();
	}

	/** A subarea search typed on the species tab and started from the search button, as a user does. */
	private ForestInfoSearchActivity search(String result, String species, String minAge) {
		return search(result, species, minAge, null);
	}

	/** interruption: "pause" or "stop" the screen while the search service runs, or null. */
	private ForestInfoSearchActivity search(String result, String species, String minAge, String interruption) {
		// The id of the last search result, or -1 if there is none, is passed on as the previous
		// selection that INTERSECT and SUBSTRACT work against.
		long last = RuntimeEnvironment.getApplication().getSharedPreferences("key_forestinfo_search_preferences", 0)
				.getLong("forestinfo_search_service_result", -1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForestInfoSearchActivity.class);
		intent.putExtra(ForestInfoSearchActivity.KEY_DB_PATH, db.getPath());
		intent.putExtra(ForestInfoSearchActivity.KEY_SEARCH_TYPE, ForestInfoSearchActivity.SearchType.SEARCH_SUBAREA.toString());
		intent.putExtra(ForestInfoSearchActivity.KEY_SEARCH_RESULT, result);
		intent.putExtra("key_last_selection_id", last);
		ActivityController<ForestInfoSearchActivity> controller = Robolectric.buildActivity(ForestInfoSearchActivity.class, intent).setup();
		ForestInfoSearchActivity search = controller.get();
		idle();
		// Page 3 of the search pager is the species tab.
		View tab = page(search.getSupportFragmentManager().findFragmentById(R.id.forestinfo_search_fragment_container), 3).getView();
		((EditText) tab.findViewById(R.id.forestinfo_search_species_species)).setText(species);
		if (minAge != null) {
			((EditText) tab.findViewById(R.id.forestinfo_search_species_age_operator)).setText("\u2265");
			((EditText) tab.findViewById(R.id.forestinfo_search_species_age)).setText(minAge);
		}
		search.onOptionsItemSelected(new RoboMenuItem(R.id.forestinfo_search_btn));
		// The service intent is taken before the screen is paused or stopped, so the interruption
		// happens while the search is still pending.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (interruption != null)
			controller.pause();
		// A stop comes after the pause, as the activity lifecycle requires.
		if ("stop".equals(interruption))
			controller.stop();
		// Runs the search synchronously on the test thread while the screen is in whatever state
		// the interruption left.
		Robolectric.buildIntentService(ForestInfoSearchService.class, service).create().handleIntent();
		idle();
		// A stopped screen goes through restart before resume; only after resume and idle is the
		// result checked.
		if ("stop".equals(interruption))
			controller.restart();
		if (interruption != null) {
			controller.resume();
			idle();
		}
		// A search that finds something finishes the screen to return its result; the DB search
		// finds nothing and keeps it open under the alert.
		assertEquals(!species.equals("DB"), search.isFinishing());
		return search;
	}

	private String selected() {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Ids are sorted before group_concat so the string compares as, for example, "7,8"; the
		// value is null when no items are stored.
		Cursor c = d.rawQuery("SELECT group_concat(referenced_id) FROM (SELECT referenced_id FROM mlas_selection_integer_item ORDER BY referenced_id)", null);
		c.moveToFirst();
		String ids = c.getString(0);
		c.close();
		d.close();
		return ids;
	}

	private static Fragment page(Object host, int position) {
		// The pager is looked up in the fragment's view or, for an activity, in its content view.
		View root = host instanceof Fragment ? ((Fragment) host).getView() : ((android.app.Activity) host).findViewById(android.R.id.content);
		ViewPager pager = (ViewPager) root.findViewById(R.id.tabviewpager);
		pager.setCurrentItem(position);
		idle();
		// The fragment of that page, returned after the page is selected and the looper idled.
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
	}

	/** The first row of the n-th grid of a screen. */
	private static Object firstRow(View view, int n) {
		java.util.ArrayList<View> grids = new java.util.ArrayList<View>();
		collect(view, grids);
		// n counts TableGridViews in depth-first order; the item's type depends on that grid's
		// adapter.
		return ((TableGridView) grids.get(n)).getAdapter().getItem(0);
	}

	private static void collect(View v, java.util.List<View> grids) {
		if (v instanceof TableGridView)
			grids.add(v);
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				collect(((android.view.ViewGroup) v).getChildAt(i), grids);
	}

	/** Runs the queries of the screens (AsyncTask threads) and the main looper to the end. */
	private static void idle() {
		// 25 rounds of idling the main looper and sleeping 40 ms, about one second, give
		// background queries time to finish and post their results. A final idle runs what was
		// posted during the last sleep, and an interrupt ends the wait early.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
