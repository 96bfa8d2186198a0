/*
 * Upgrades meta databases below version 5 by adding a required flag to vector layer attributes and
 * an attribution column to vector layers. It commits and ends the caller's transaction so that
 * VACUUM and the changes run outside it, then begins a new one.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class FourToFiveMetaDbConverter extends MetaDbConverter {

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		return oldVersion < 5;
	}

	@Override
	public void convert(MetaDatabaseHelper metaDbHelper, SQLiteDatabase db, File newMetaDbFile, Context context) throws SQLException {
		Log.i(TAG, "Converting from version 4 to version 5");

		db.setTransactionSuccessful();
		db.endTransaction();

		db.execSQL("VACUUM");

		db.execSQL("ALTER TABLE layer_vector_attribute ADD COLUMN required SMALLINT;");

		// The new column starts as NULL. Together the two UPDATEs set each row that has a non-null
		// type: the listed types get 0 and all other types get 1.
		db.execSQL("UPDATE layer_vector_attribute SET required = 0 WHERE type IN ('STRING', 'INTEGER', 'DOUBLE', 'PHOTO', 'MOVIE', 'RECORD', 'DATE', 'TIME');");
		db.execSQL("UPDATE layer_vector_attribute SET required = 1 WHERE type NOT IN ('STRING', 'INTEGER', 'DOUBLE', 'PHOTO', 'MOVIE', 'RECORD', 'DATE', 'TIME');");

		db.execSQL("ALTER TABLE layer_vector ADD COLUMN attribution TEXT");

		db.beginTransaction();

	}

}
