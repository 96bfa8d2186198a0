/*
 * Defines one upgrade step for the meta database. matches decides from the old and new version
 * whether the step applies, and convert applies it to the open database, using a newer meta
 * database file when needed.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public abstract class MetaDbConverter {

	protected static final String TAG = MetaDbConverter.class.getSimpleName();

	public abstract boolean matches(int prevVersion, int currentVersion);

	public abstract void convert(MetaDatabaseHelper helper, SQLiteDatabase sqliteDb, File newMetaDbFile, Context context) throws SQLException;

}
