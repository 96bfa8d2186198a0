/*
 * Upgrades meta databases below version 6 by rebuilding both WMS server tables with new text
 * columns and adding db_index to layer_raster. It first commits and ends the caller's open
 * transaction, because SQLite cannot run VACUUM inside a transaction. It then begins a new one
 * before returning, so the caller can still end a transaction as usual.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class FiveToSixMetaDbConverter extends MetaDbConverter {

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		// Depends only on the old version: 5 or lower gives true and 6 gives false, whatever the
		// new version is.
		return oldVersion < 6;
	}

	@Override
	public void convert(MetaDatabaseHelper metaDbHelper, SQLiteDatabase db, File newMetaDbFile, Context context) throws SQLException {
		Log.i(TAG, "Converting from version 5 to version 6");

		db.setTransactionSuccessful();
		db.endTransaction();

		db.execSQL("VACUUM");

		db.execSQL("CREATE TABLE IF NOT EXISTS wms_servers_temp (\n"
				+ "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" + "name TEXT NOT NULL,\n"
				+ "abstract TEXT,\n" + "attribution TEXT,\n" + "url TEXT NOT NULL,\n"
				+ "version TEXT NOT NULL,\n" + "crs_to_query TEXT\n" +
				");");

		// Existing servers are copied with version fixed to 1.1.1 and crs_to_query to SRS. Their
		// ids are kept, so wms_server_crses rows still point to the same servers.
		db.execSQL("INSERT INTO wms_servers_temp (id,name,abstract,attribution,url,version,crs_to_query)\n"
				+ "SELECT id,name,abstract,attribution,url,\"1.1.1\",\"SRS\" FROM wms_servers;");
		db.execSQL("DROP TABLE wms_servers;");
		db.execSQL("ALTER TABLE wms_servers_temp RENAME TO wms_servers;");

		db.execSQL("CREATE TABLE IF NOT EXISTS wms_server_crses_temp (\n"
				+ "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" + "wms_server_id INTEGER,\n"
				+ "crs INTEGER NOT NULL,\n" + "crs_text TEXT\n" + ");");
		// crs_text is derived from the numeric code: 4326 becomes CRS:84, and any other code n
		// becomes EPSG:n, so 2180 becomes EPSG:2180.
		db.execSQL("INSERT INTO wms_server_crses_temp (id,wms_server_id,crs,crs_text)\n"
				+ "SELECT id,wms_server_id,crs,(case when crs = 4326 then \"CRS:84\" else \"EPSG:\" || crs end) FROM wms_server_crses;");
		db.execSQL("DROP TABLE wms_server_crses;");
		db.execSQL("ALTER TABLE wms_server_crses_temp RENAME TO wms_server_crses;");

		db.execSQL("ALTER TABLE layer_raster ADD COLUMN db_index integer default 0;");

		db.beginTransaction();

	}

}
