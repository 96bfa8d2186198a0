/*
 * Builds a version 6 meta database by hand in the project "stary", then opens it through
 * MetaDatabaseHelper so the registered converter pool upgrades it. It then checks the changes of
 * each step, 6 to 7 and 7 to 8. Setup order matters: AppProperties must exist and point at a
 * writable path before the project opens, because the meta DB path is read from it afterward. The
 * converter pool must also be registered before the helper opens the file. The hand-made tables
 * are today's schema minus layer_vector_attribute.searchable, so the columns and rows checked
 * afterward come from the upgrade.
 */
package pl.com.norveno.android.apps.mlaspro.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.DbConverterPoolHelper;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;

/** A version 6 meta DB opened by the app's helper is carried to version 8 by the converter chain. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MetaDbUpgradeTest {

    /**
     * This is the URL stored for WMS server 1. The 7 to 8 step is judged by the CRSes it adds to
     * that server, so this row must exist before the upgrade.
     */
    private static final String BDL = "http://mapserver.bdl.lasy.gov.pl/arcgis/services/WMS_BDL/MapServer/WmsServer?";

    @Test
    public void version6MetaDbIsUpgradedTo8() {
        Application app = RuntimeEnvironment.getApplication();
        // The singleton may survive from an earlier test in the same JVM, so it is created only
        // when absent.
        if (AppProperties.getInstance() == null) {
            AppProperties.initInstance(app, "mLas-android");
        }
        // Storage points at the app's files directory, which exists and is writable under
        // Robolectric, so the project files go below it.
        AppProperties.getInstance().setExternalStoragePath(app.getFilesDir().getAbsolutePath());
        // Opening the project sets the meta DB path read below, and 2180 is the project's EPSG.
        MapProjectManager.openProject("stary", 2180, app, null);
        // The pool is registered before the helper opens the database, so the upgrade runs this
        // app's converters.
        DbConverterPoolHelper.initInstance(new MLasProDbConverterPool());

        File metaDb = new File(AppProperties.getInstance().getMetaDbPath());
        // The file is opened directly, without the helper, so no create or upgrade logic runs
        // while the old schema is written.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(metaDb, null);
        // The version 6 schema: the tables of today less layer_vector_attribute.searchable.
        old.execSQL("CREATE TABLE map (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, description VARCHAR, attribution VARCHAR, crs INTEGER NOT NULL, alterable SMALLINT DEFAULT 1 NOT NULL, order_key INTEGER DEFAULT 0 NOT NULL)");
        old.execSQL("CREATE TABLE layer (id INTEGER PRIMARY KEY AUTOINCREMENT, type VARCHAR NOT NULL, name VARCHAR NOT NULL, alterable SMALLINT DEFAULT 1 NOT NULL, layer_data_id INTEGER)");
        old.execSQL("CREATE TABLE map_layer (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, alterable SMALLINT DEFAULT 1 NOT NULL, visible SMALLINT DEFAULT 1 NOT NULL, opacity INTEGER DEFAULT 100 NOT NULL, order_key INTEGER NOT NULL, map_id INTEGER, style_id INTEGER, layer_id INTEGER)");
        old.execSQL("CREATE TABLE style (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, sld_xml TEXT NOT NULL)");
        old.execSQL("CREATE TABLE default_style (id INTEGER PRIMARY KEY AUTOINCREMENT, description VARCHAR NOT NULL, required_attribute VARCHAR, layer_name VARCHAR NOT NULL, sld_xml TEXT NOT NULL, name VARCHAR NOT NULL)");
        old.execSQL("CREATE TABLE layer_vector (crs INTEGER NOT NULL, type VARCHAR NOT NULL, data_table_name VARCHAR NOT NULL, measure_group VARCHAR, editable SMALLINT DEFAULT 0 NOT NULL, attribution VARCHAR, avg_geometry_points DOUBLE PRECISION, avg_geometry_size DOUBLE PRECISION, id INTEGER PRIMARY KEY AUTOINCREMENT)");
        old.execSQL("CREATE TABLE layer_vector_attribute (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_id INTEGER, name VARCHAR NOT NULL, column_name VARCHAR NOT NULL, type VARCHAR NOT NULL, length INTEGER, order_key INTEGER, visible SMALLINT DEFAULT 1 NOT NULL, required SMALLINT)");
        old.execSQL("CREATE TABLE layer_vector_attribute_dict (id INTEGER PRIMARY KEY AUTOINCREMENT, layer_vector_attribute_id INTEGER, value VARCHAR NOT NULL, order_key INTEGER)");
        old.execSQL("CREATE TABLE layer_tms (url VARCHAR NOT NULL, crs INTEGER NOT NULL, type INTEGER NOT NULL, zoom_min INTEGER NOT NULL, zoom_max INTEGER NOT NULL, extra_headers TEXT, attribution VARCHAR, virtual_levels INTEGER NOT NULL DEFAULT 0, id INTEGER PRIMARY KEY AUTOINCREMENT)");
        old.execSQL("CREATE TABLE layer_wmts (base_url VARCHAR NOT NULL, services VARCHAR NOT NULL, layer_limit_resolutions VARCHAR NOT NULL, crs INTEGER NOT NULL, type INTEGER NOT NULL, zoom_min INTEGER NOT NULL, zoom_max INTEGER NOT NULL, virtual_levels INTEGER NOT NULL DEFAULT 0, extra_headers TEXT, attribution VARCHAR, wmts_layers VARCHAR NOT NULL, tile_matrix_template VARCHAR NOT NULL, tile_matrix_set VARCHAR NOT NULL, id INTEGER PRIMARY KEY AUTOINCREMENT)");
        old.execSQL("CREATE TABLE wms_servers (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, url VARCHAR NOT NULL, version VARCHAR NOT NULL, crs_to_query VARCHAR, abstract VARCHAR, attribution VARCHAR)");
        old.execSQL("CREATE TABLE wms_server_layers (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_id INTEGER, name VARCHAR NOT NULL, title VARCHAR, abstract VARCHAR)");
        old.execSQL("CREATE TABLE wms_server_crses (id INTEGER PRIMARY KEY AUTOINCREMENT, wms_server_id INTEGER, crs INTEGER NOT NULL, crs_text VARCHAR)");
        // Server 1 starts with only CRS 4326, and after 7 to 8 it must list 2180, 3857 and 4326.
        old.execSQL("INSERT INTO wms_servers (id, name, url, version, crs_to_query) VALUES (1, 'BDL', '" + BDL + "', '1.1.1', 'SRS')");
        old.execSQL("INSERT INTO wms_server_crses (wms_server_id, crs, crs_text) VALUES (1, 4326, 'CRS:84')");
        // virtual_levels is 0 here, and the upgrade must leave it at 5.
        old.execSQL("INSERT INTO layer_tms (url, crs, type, zoom_min, zoom_max, virtual_levels) VALUES ('http://127.0.0.1:8089/tms/{z}/{x}/{y}.png', 3857, 1, 0, 19, 0)");
        // Vector layer id 1 is the zreby survey layer, and its single attribute is what the
        // upgrade turns into a dictionary.
        old.execSQL("INSERT INTO layer_vector (id, crs, type, data_table_name, measure_group, editable) VALUES (1, 2180, 'POLYGON', 'zreby', 'pomiary', 1)");
        // Survey layers hang on no map (map_id NULL).
        old.execSQL("INSERT INTO layer (id, type, name, alterable, layer_data_id) VALUES (1, 'VECTOR', 'zreby', 0, 1)");
        old.execSQL("INSERT INTO map_layer (name, alterable, visible, opacity, order_key, map_id, style_id, layer_id) VALUES ('Zręby', 1, 1, 100, 1, NULL, NULL, 1)");
        // The attribute starts as a STRING with no searchable column. Afterward it must read
        // searchable 0, type DICTIONARY and 4 dictionary values.
        old.execSQL("INSERT INTO layer_vector_attribute (layer_vector_id, name, column_name, type, length, order_key, visible, required) VALUES (1, 'kod obiektu', 'kod_ob', 'STRING', 255, 1, 1, 0)");
        // SQLite stores this as the file's user_version, which is what marks the database as
        // version 6 to the helper.
        old.setVersion(6);
        // The file is closed before the helper opens it, so the helper's connection sees the
        // finished schema and rows.
        old.close();

        MetaDatabaseHelper helper = new MetaDatabaseHelper(app);
        try {
            // The upgrade is expected to happen inside this call, and the version check below
            // confirms it reached 8.
            SQLiteDatabase db = helper.getWritableDatabase();
            assertEquals(8, db.getVersion());
            // 6 -> 7: attributes got the searchable column; the tile layer its virtual levels.
            assertEquals("0", first(db, "SELECT searchable FROM layer_vector_attribute WHERE column_name = 'kod_ob'"));
            // Only one TMS row exists, so this reads the value the upgrade wrote over the inserted
            // 0.
            assertEquals("5", first(db, "SELECT virtual_levels FROM layer_tms"));
            // The odnowienia survey layer with its attributes, style and dictionary.
            assertEquals("10", first(db, "SELECT count(*) FROM layer_vector_attribute a JOIN layer_vector v ON a.layer_vector_id = v.id WHERE v.data_table_name = 'odnowienia'"));
            assertEquals("Odnowienia", first(db, "SELECT ml.name FROM map_layer ml JOIN style s ON ml.style_id = s.id WHERE s.name = 'pom_odnowienia'"));
            // Expects 4 dictionary entries on the new layer's kod_ob attribute, which is matched
            // by name, column, DICTIONARY type and layer.
            assertEquals("4", first(db, "SELECT count(*) FROM layer_vector_attribute_dict d JOIN layer_vector_attribute a ON d.layer_vector_attribute_id = a.id WHERE a.name = 'kod obiektu' AND a.column_name = 'kod_ob' AND a.type = 'DICTIONARY' AND a.layer_vector_id = (SELECT id FROM layer_vector WHERE data_table_name = 'odnowienia')"));
            // The count must be exact, so a duplicated default style would fail here too.
            assertEquals("1", first(db, "SELECT count(*) FROM default_style WHERE name = 'pom_odnowienia'"));
            // The zreby attribute became a dictionary with its values.
            assertEquals("DICTIONARY 4", first(db, "SELECT a.type || ' ' || (SELECT count(*) FROM layer_vector_attribute_dict d WHERE d.layer_vector_attribute_id = a.id) FROM layer_vector_attribute a WHERE a.layer_vector_id = 1"));
            // 7 -> 8: the BDL server offers 2180 and 3857 too.
            assertEquals("2180,3857,4326", first(db, "SELECT group_concat(crs) FROM (SELECT crs FROM wms_server_crses WHERE wms_server_id = 1 ORDER BY crs)"));
        } finally {
            // The helper is closed in finally, so a failed assertion does not leave the database
            // open.
            helper.close();
        }
    }

    /**
     * Returns the first column of the first row as text, or null when there is no row. Android's
     * Cursor.getString turns integer results into decimal text, which is why the assertions
     * compare strings such as "5".
     */
    private static String first(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // The cursor is closed even when getString throws.
            c.close();
        }
    }
}
