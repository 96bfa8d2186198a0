/*
 * Upgrades meta databases below version 2. It recreates default_style, makes sure layer_wmts
 * exists, and fills both from the newer meta file attached as new_meta. It also adds
 * virtual_levels to layer_tms. The drop runs inside the caller's transaction. That transaction is
 * then committed and ended, so VACUUM and the rest run outside it, and a new one is begun before
 * returning.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class OneToTwoMetaDbConverter extends MetaDbConverter {

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		return oldVersion < 2;
	}

	private boolean hasLayerWmtsData(SQLiteDatabase db) {
		// COUNT always returns one row, so an empty table yields 0 rather than an error. The
		// statement reference is released as soon as the value has been read.
		SQLiteStatement stmt = db.compileStatement("SELECT COUNT (id) FROM layer_wmts");
		long numRows = stmt.simpleQueryForLong();
		stmt.releaseReference();
		return numRows > 0;
	}

	@Override
	public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File newMetaDbFile,
			Context context) {
		Log.i(TAG, "Converting from version 1 to version 2");

		// Dropping and recreating the table means default_style afterwards holds only the rows
		// copied from new_meta, with their ids.
		db.execSQL("DROP TABLE IF EXISTS default_style");
		db.setTransactionSuccessful();
		db.endTransaction();
		db.execSQL("VACUUM");
		db.execSQL("CREATE TABLE default_style("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "description VARCHAR NOT NULL,"
				+ "required_attribute VARCHAR,"
				+ "layer_name VARCHAR NOT NULL,"
				+ "sld_xml TEXT NOT NULL,"
				+ "name VARCHAR NOT NULL)");

		db.execSQL("CREATE TABLE IF NOT EXISTS layer_wmts(" +
				"base_url VARCHAR NOT NULL," +
				"services VARCHAR NOT NULL," +
				"wmts_layers VARCHAR NOT NULL," +
				"layer_limit_resolutions VARCHAR NOT NULL," +
				"crs INTEGER NOT NULL ," +
				"type INTEGER NOT NULL ," +
				"zoom_min INTEGER NOT NULL ," +
				"zoom_max INTEGER NOT NULL ," +
				"extra_headers TEXT ," +
				"tile_matrix_set VARCHAR NOT NULL," +
				"tile_matrix_template VARCHAR NOT NULL," +
				"attribution VARCHAR ," +
				"virtual_levels INTEGER NOT NULL DEFAULT 0," +
				"id INTEGER PRIMARY KEY AUTOINCREMENT" +
				")");

		// Attaching the file lets the INSERT ... SELECT statements below read new_meta tables on
		// the same connection until the DETACH.
		db.execSQL("ATTACH DATABASE '" + newMetaDbFile.getAbsolutePath() + "' AS new_meta");
		db.execSQL("INSERT INTO default_style(id,description,required_attribute,layer_name,sld_xml,name) " +
				"SELECT id,description,required_attribute,layer_name,sld_xml,name FROM new_meta.default_style");

		// Copy the default WMTS layers only when the table is still empty
		if (!hasLayerWmtsData(db)) {
			db.execSQL("INSERT INTO layer_wmts(" +
					"base_url," +
					"services," +
					"wmts_layers," +
					"layer_limit_resolutions," +
					"crs," +
					"type," +
					"zoom_min," +
					"zoom_max," +
					"extra_headers," +
					"tile_matrix_set," +
					"tile_matrix_template," +
					"attribution," +
					"virtual_levels," +
					"id" +
					") " +
					"SELECT " +
					"base_url," +
					"services," +
					"wmts_layers," +
					"layer_limit_resolutions," +
					"crs," +
					"type," +
					"zoom_min," +
					"zoom_max," +
					"extra_headers," +
					"tile_matrix_set," +
					"tile_matrix_template," +
					"attribution," +
					"virtual_levels," +
					"id " +
					"FROM new_meta.layer_wmts");

			// The WMTS entries in layer are added together with their layer_wmts rows so the two
			// tables stay in step. No id column is copied for layer.
			db.execSQL("INSERT INTO layer(layer_data_id, type, name, alterable) " +
					"SELECT layer_data_id, type, name, alterable FROM new_meta.layer WHERE type = 'WMTS'");
		}
		db.execSQL("DETACH DATABASE new_meta");

		db.execSQL("ALTER TABLE layer_tms ADD COLUMN virtual_levels INTEGER NOT NULL DEFAULT 0");
		db.beginTransaction();

	}

}
