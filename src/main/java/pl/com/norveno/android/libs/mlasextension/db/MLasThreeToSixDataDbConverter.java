/*
 * Migrates the data database for any old version below 6 by moving an existing "odnowienia"
 * spatial table aside and creating a fresh, empty one. A clash-free name is found first, then the
 * old table's geometry registration and index are removed, the table is renamed, and its geometry
 * column and spatial index are restored under the new name. The new table gets a fixed schema with
 * a 2D MULTIPOLYGON column in SRID 2180.
 */
package pl.com.norveno.android.libs.mlasextension.db;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import jsqlite.Database;
import jsqlite.Stmt;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;

public class MLasThreeToSixDataDbConverter extends DataDbConverter {

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Ignores newVersion: 3 to 7 matches, 6 to 7 does not.
        return (oldVersion < 6);
    }

    @Override
    public InputStream getConverterFileStream(AssetManager assets)
            throws IOException {
        // No converter script; all work happens in advancedConverter.
        return null;
    }

    @Override
    public void advancedConverter(Database db) {
        try {
            String basicLayerName = "odnowienia";
            String usedLayerName = basicLayerName;
            boolean layerExists = true;
            int CNT = 1;
            // find a free table name to move the existing layer to
            while (layerExists) {
                Stmt stmt1 = db.prepare("SELECT count(*) FROM sqlite_master WHERE type='table' AND name='" + usedLayerName + "';");
                try {
                    if (stmt1.step()) {
                        if (stmt1.column_int(0) > 0) {
                            usedLayerName = basicLayerName + CNT;
                            CNT++;
                        } else {
                            layerExists = false;
                        }
                    }
                } finally {
                    stmt1.close();
                }
            }

            // The names differ only when the original table existed, so an empty database skips
            // straight to creating the table.
            if (!basicLayerName.equalsIgnoreCase(usedLayerName)) {
                int srid = 0;
                int layer_type = 0;

                // SRID and coordinate dimension must be read before DiscardGeometryColumn removes
                // the metadata row; with no row both stay 0.
                Stmt stmt = db.prepare("SELECT srid, coord_dimension FROM geometry_columns WHERE f_table_name LIKE '" + basicLayerName + "';");
                try {
                    if (stmt.step()) {
                        srid = stmt.column_int(0);
                        layer_type = stmt.column_int(1);
                    }
                } finally {
                    stmt.close();
                }
                String geom_type = ((VectorDatabase) db).get_geometry_type(basicLayerName);

                // Registration and the idx_ index table are removed before the rename so they do
                // not stay tied to the old name, which the new table reuses.
                String DiscardGeom_sql = "SELECT DiscardGeometryColumn('" + basicLayerName + "', 'Geometry');";
                db.exec(DiscardGeom_sql, null);
                db.exec("DROP TABLE IF EXISTS idx_" + basicLayerName + "_Geometry;", null);

                db.exec("ALTER TABLE " + basicLayerName + " RENAME TO " + usedLayerName + ";", null);

                // RecoverGeometryColumn registers the renamed table's column again with the saved
                // SRID, type and dimension.
                String sql4 = "SELECT RecoverGeometryColumn('" + usedLayerName + "', 'Geometry'," + srid + ",'" + geom_type + "'," + layer_type + ");";
                db.exec(sql4, null);
                sql4 = "SELECT CreateSpatialIndex('" + usedLayerName + "', 'Geometry');";
                db.exec(sql4, null);
            }

            String sql1 = "CREATE TABLE " + basicLayerName + "( "
                    + "PK_UID INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "kod_ob TEXT,"
                    + "uwagi TEXT,"
                    + "guid TEXT UNIQUE,"
                    + "photos TEXT,"
                    + "movies TEXT,"
                    + "records TEXT,"
                    + "add_date TEXT,"
                    + "mod_date TEXT,"
                    + "user_name TEXT);";
            db.exec(sql1, null);

            String sql2 = "SELECT AddGeometryColumn('" + basicLayerName + "', 'Geometry', 2180, 'MULTIPOLYGON', 2, 0);";
            db.exec(sql2, null);
            String sql3 = "SELECT CreateSpatialIndex('" + basicLayerName + "', 'Geometry');";
            db.exec(sql3, null);

        } catch (jsqlite.Exception e) {
            android.util.Log.e(this.getClass().getSimpleName(), e.toString());
            e.printStackTrace();
        }
    }
}
