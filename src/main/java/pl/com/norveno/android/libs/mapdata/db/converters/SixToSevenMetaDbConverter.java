/*
 * Upgrades meta databases below version 7 by adding a searchable attribute flag that defaults to
 * 0, and by setting virtual_levels to 5 on the layer_wmts row with id 1. It commits the caller's
 * transaction before VACUUM and begins a new one at the end.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class SixToSevenMetaDbConverter extends MetaDbConverter {



	@Override
	public boolean matches(int oldVersion, int newVersion) {
		return oldVersion < 7;
	}

	@Override
	public void convert(MetaDatabaseHelper metaDbHelper, SQLiteDatabase db, File newMetaDbFile, Context context) throws SQLException {

		db.setTransactionSuccessful();
		db.endTransaction();
		db.execSQL("VACUUM");

		db.execSQL("ALTER TABLE layer_vector_attribute ADD COLUMN searchable SMALLINT NOT NULL default 0");

		db.execSQL("UPDATE layer_wmts SET virtual_levels = 5 WHERE id = 1");

		db.beginTransaction();
	}
}
