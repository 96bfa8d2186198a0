/*
 * Builds the map fixture for the forest tests. It opens the main screen, sets a fixed 400 × 400
 * map extent and writes three adjacent 100-unit squares for subareas 7, 8 and 9, running east from
 * the map centre. Two polygon tables get one row covering all three squares, the description
 * tables get rows keyed by those ids, and a layer entry puts wydz_pol on the selected map. Tests
 * then turn a subarea id into a screen point with screenPointOf and drive the toolbar and taps
 * through forestTool, tap and openForestInfo, each waiting through the screen's waitFor. The
 * constructor must finish first, since every other member reads screen and center.
 */
package pl.com.norveno.android.libs.forestinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.Locale;

import org.robolectric.Robolectric;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Test helper: the main screen after a start, with a small SILP data set in the project's vector database (three
 * subareas side by side, their description tables) and the subarea layer on the map, as a forest data import leaves it.
 */
public final class ForestMap {

	/**
	 * Forest addresses of subareas 7, 8 and 9, written to both wydz_pol and f_arodes so the same
	 * values appear on both sides; the padding spaces are part of each value.
	 */
	public static final String A7 = "01-23-4-05-123   -a   -00", A8 = "01-23-4-05-124   -b   -00", A9 = "01-23-4-05-125   -c   -00";
	/**
	 * Main screen opened by the constructor; tests use it to wait and to reach the activity and
	 * map view.
	 */
	public final MainScreen screen;
	/**
	 * Map centre read after the extent is set; all geometry and screen points are placed relative
	 * to it.
	 */
	public final MapPoint center;

	public ForestMap() throws Exception {
		screen = MainScreen.open();
		// getNextStartedActivity removes each recorded start, so the empty loop drains them and
		// later checks only see starts the test causes.
		while (shadowOf(screen.activity).getNextStartedActivity() != null) {
			// the licence screen started on the fresh start
		}
		MapComponent map = screen.mapView.getMapComponent();
		// 400 map units each way; the centre is read back from the component instead of being
		// computed here.
		map.setMapExtent(new MapExtent(500000, 500000, 500400, 500400), -1);
		center = map.getMapCenter();
		AMLDatabase db = AMLDatabase.getInstance();
		String[] addresses = { A7, A8, A9 };
		db.exec("CREATE TABLE wydz_pol (PK_UID INTEGER PRIMARY KEY, id_adres TEXT, adr_les TEXT, Geometry BLOB)", null);
		// Square i spans x from center.x − 50 + 100i to center.x + 50 + 100i and y within ±50 of
		// the centre, so 7 is centred on the map centre and 8 and 9 follow at +100 and +200 with
		// shared edges. Positional arguments 3 to 6 are min x, min y, max x and max y, id_adres is
		// 7 + i, and Locale.ENGLISH keeps the dot decimal separator that WKT requires.
		for (int i = 0; i < 3; i++)
			db.exec(String.format(Locale.ENGLISH, "INSERT INTO wydz_pol (id_adres, adr_les, Geometry) VALUES ('%d', '%s', "
					+ "GeomFromText('MULTIPOLYGON(((%3$f %4$f, %5$f %4$f, %5$f %6$f, %3$f %6$f, %3$f %4$f)))', 2180))", 7 + i,
					addresses[i], center.x - 50 + 100 * i, center.y - 50, center.x + 50 + 100 * i, center.y + 50), null);
		// One rectangle from center.x − 50 to center.x + 250 with the same y range, covering all
		// three squares, used for the single rows of les_pol and oddz_pol.
		String all = String.format(Locale.ENGLISH, "GeomFromText('MULTIPOLYGON(((%1$f %2$f, %3$f %2$f, %3$f %4$f, %1$f %4$f, %1$f %2$f)))', 2180)",
				center.x - 50, center.y - 50, center.x + 250, center.y + 50);
		db.exec("CREATE TABLE les_pol (PK_UID INTEGER PRIMARY KEY, id_adres TEXT, adr_les TEXT, nzw_les TEXT, Geometry BLOB)", null);
		db.exec("INSERT INTO les_pol (id_adres, adr_les, nzw_les, Geometry) VALUES ('2', '01-23-4-05-000   -    -00', 'Borek', " + all + ")", null);
		db.exec("CREATE TABLE oddz_pol (PK_UID INTEGER PRIMARY KEY, id_adres TEXT, adr_les TEXT, Geometry BLOB)", null);
		db.exec("INSERT INTO oddz_pol (id_adres, adr_les, Geometry) VALUES ('3', '01-23-4-05-123   -    -00', " + all + ")", null);
		// SpatiaLite's RecoverGeometryColumn registers each Geometry column in the spatial
		// metadata with SRID 2180, MULTIPOLYGON and XY, the same as the inserts wrote.
		for (String layer : new String[] { "wydz_pol", "les_pol", "oddz_pol" })
			db.exec("SELECT RecoverGeometryColumn('" + layer + "', 'Geometry', 2180, 'MULTIPOLYGON', 'XY')", null);
		// Description rows: only subarea 7 has a storey, species SO is in 7 and 8 and BK in 9, and
		// a measure and a wood document exist for 8. a_cost_entry, mli_measures and both selection
		// tables are created empty.
		for (String sql : new String[] {
				"CREATE TABLE IF NOT EXISTS f_arodes(arodes_int_num INTEGER, adress_forest TEXT, arodes_typ_cd TEXT, order_key TEXT)",
				"INSERT INTO f_arodes(arodes_int_num,adress_forest,arodes_typ_cd,order_key) VALUES(7,'" + A7 + "','WYDZIEL','1'),(8,'" + A8 + "','WYDZIEL','2'),(9,'" + A9 + "','WYDZIEL','3')",
				"CREATE TABLE IF NOT EXISTS f_subarea(arodes_int_num INTEGER, sub_area REAL, area_type_cd TEXT, site_type_cd TEXT)",
				"INSERT INTO f_subarea(arodes_int_num,sub_area,area_type_cd,site_type_cd) VALUES(7,2.35,'D-STAN','BMśw'),(8,1.5,'D-STAN','BśW'),(9,3.1,'D-STAN','LMśw')",
				"CREATE TABLE IF NOT EXISTS f_arod_storey(arodes_int_num INTEGER, storey_cd TEXT, storey_rank_order INTEGER, density_cd TEXT)",
				"INSERT INTO f_arod_storey(arodes_int_num,storey_cd,storey_rank_order,density_cd) VALUES(7,'DRZEW',1,'UM')",
				"CREATE TABLE IF NOT EXISTS f_storey_species(arodes_int_num INTEGER, storey_cd TEXT, species_cd TEXT, species_rank_order INTEGER, species_age INTEGER, part_cd TEXT)",
				"INSERT INTO f_storey_species(arodes_int_num,storey_cd,species_cd,species_rank_order,species_age,part_cd) VALUES(7,'DRZEW','SO',1,65,'10'),(8,'DRZEW','SO',1,30,'10'),(9,'DRZEW','BK',1,90,'10')",
				"CREATE TABLE IF NOT EXISTS f_object_measures(plan_pos INTEGER, object_ref INTEGER, plan_year INTEGER, plan_type_cd TEXT, measure_cd TEXT)",
				"INSERT INTO f_object_measures(plan_pos,object_ref,plan_year,plan_type_cd,measure_cd) VALUES(1000123456789,8,2021,'PU','TP')",
				"CREATE TABLE IF NOT EXISTS a_cost_entry(arodes_int_num INTEGER, plan_pos INTEGER, activity_cd TEXT, booking_dat TEXT, qty_1 REAL, unit_cd TEXT)",
				"CREATE TABLE IF NOT EXISTS c_wood_head(stock_nr TEXT, arodes_int_num INTEGER, plan_pos INTEGER, orig_document_nr TEXT, orig_document_dat TEXT, wod_category_fl TEXT, wood_dat TEXT)",
				"INSERT INTO c_wood_head(stock_nr,arodes_int_num,plan_pos,orig_document_nr,orig_document_dat,wod_category_fl,wood_dat) VALUES('W1',8,1000123456789,'R1','2021-05-07','W','2021-05-07')",
				"CREATE TABLE IF NOT EXISTS c_wood_pos(stock_nr TEXT, sub_stock_nr TEXT, art_nr TEXT, species_cd TEXT, assort_cd TEXT, dm INTEGER, tree_length REAL, begin_qty REAL, stock_qty REAL, begin_log_qty REAL, stock_log_qty REAL, quitt_dat TEXT)",
				"INSERT INTO c_wood_pos(stock_nr,sub_stock_nr,art_nr,species_cd,assort_cd,dm,tree_length,begin_qty,stock_qty,begin_log_qty,stock_log_qty,quitt_dat) VALUES('W1','2021000001','S2A','SO','S2',20,4,10.5,3.25,20,5,NULL)",
				"CREATE TABLE IF NOT EXISTS mli_measures(plan_year INTEGER)",
				"CREATE TABLE IF NOT EXISTS mlas_selection (selection_id INTEGER PRIMARY KEY AUTOINCREMENT, referenced_table TEXT, referenced_column TEXT, referenced_crs INTEGER, selection_timestamp TEXT, description TEXT, search_type TEXT, search_filters TEXT)",
				"CREATE TABLE IF NOT EXISTS mlas_selection_integer_item (selection_id INTEGER NOT NULL, referenced_id INTEGER NOT NULL, PRIMARY KEY (selection_id, referenced_id))" })
			db.exec(sql, null);
		// The subarea layer of the shown map.
		com.j256.ormlite.dao.Dao<Layer, ?> layers = screen.activity.getHelper().getDao(Layer.class);
		// A vector layer over wydz_pol, then a layer pointing at it, then that layer's entry on
		// the selected map. Each step links to the previous one through max(id), which relies on
		// the row just inserted having the highest id.
		layers.executeRaw("INSERT INTO layer_vector (crs, type, data_table_name) VALUES (2180, 'POLYGON', 'wydz_pol')");
		layers.executeRaw("INSERT INTO layer (type, name, layer_data_id) VALUES ('VECTOR', 'Wydzielenia', (SELECT max(id) FROM layer_vector))");
		layers.executeRaw("INSERT INTO map_layer (name, order_key, map_id, layer_id) VALUES ('Wydzielenia', 1, "
				+ pl.com.norveno.android.libs.properties.AppProperties.getInstance().getSelectedMapId() + ", (SELECT max(id) FROM layer))");
	}

	/** The screen point of the middle of subarea 7, 8 or 9. */
	public PointF screenPointOf(int arod) {
		// x moves 100 map units per id from 7, landing in the middle of each square; ids outside 7
		// to 9 give points outside the squares.
		return screen.mapView.getMapComponent().getMapViewSettings().screenCoordsFromMapCoords(center.x + 100 * (arod - 7), center.y);
	}

	/** Opens the forest tools of the main toolbar and taps the item with this position. */
	public void forestTool(int position) throws InterruptedException {
		// The forest tools panel is opened first so its grid exists in the toolbar view.
		screen.activity.findViewById(R.id.toolbar_open_close_forest_tools).performClick();
		screen.waitFor(() -> true);
		// The first GridView in a depth-first walk of the toolbar; the item is clicked with its
		// position also used as the id.
		GridView grid = find(screen.mapView.getToolbarView(), GridView.class);
		grid.performItemClick(grid.getChildAt(position), position, position);
		screen.waitFor(() -> true);
	}

	/** Starts the forest info tool from the toolbar, taps the subarea and opens the screen the tool starts. */
	public ForestInfoActivity openForestInfo(int arod) throws InterruptedException {
		// Position 0 of the forest tools grid is the forest info tool.
		forestTool(0);
		tap(screenPointOf(arod));
		// The tool starts its screen after the tap; the recorded intent is checked to target
		// ForestInfoActivity before it is used to build that activity.
		screen.waitFor(() -> shadowOf(screen.activity).peekNextStartedActivity() != null);
		Intent next = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(ForestInfoActivity.class.getName(), next.getComponent().getClassName());
		ForestInfoActivity info = Robolectric.buildActivity(ForestInfoActivity.class, next).setup().get();
		// Returns only once the title has a bracketed part, as in "Taksacja (123 a)", which is how
		// the tests recognise loaded subarea data.
		screen.waitFor(() -> info.getActionBar().getTitle() != null && info.getActionBar().getTitle().toString().contains("("));
		return info;
	}

	public void tap(PointF p) throws InterruptedException {
		// Down and up share the down time t, with the up 100 ms later at the same point, so the
		// map view gets one short press with meta state 0.
		long t = SystemClock.uptimeMillis();
		screen.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		screen.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, p.x, p.y, 0));
		screen.waitFor(() -> true);
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View v, Class<T> type) {
		// Depth-first pre-order search: the view itself first, then each child in order; returns
		// the first match or null.
		if (type.isInstance(v))
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
