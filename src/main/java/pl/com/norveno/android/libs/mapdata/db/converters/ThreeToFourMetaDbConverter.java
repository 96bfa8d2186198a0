/*
 * Upgrades meta databases below version 4. It first runs the raw resource
 * metabase_modify_wms_servers through DatabaseSeeder on the helper's connection source while the
 * caller's transaction is still open. It then commits and ends that transaction, runs VACUUM,
 * copies the dxf_label style from the attached newer meta file, and sets map_layer flags. Finally
 * it begins a new transaction.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.mapdata.db.DatabaseSeeder;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class ThreeToFourMetaDbConverter extends MetaDbConverter {

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		return oldVersion < 4;
	}

	@Override
	public void convert(MetaDatabaseHelper metaDbHelper, SQLiteDatabase db, File newMetaDbFile, Context context) throws SQLException {
		Log.i(TAG, "Converting from version 3 to version 4");

		changeWMSTable(context, metaDbHelper.getConnectionSource());

		db.setTransactionSuccessful();
		db.endTransaction();

		db.execSQL("VACUUM");

		db.execSQL("ATTACH DATABASE '" + newMetaDbFile.getAbsolutePath() + "' AS new_meta");
		// SELECT * requires both default_style tables to have the same columns in the same order.
		db.execSQL("INSERT INTO default_style SELECT * FROM new_meta.default_style ndf WHERE ndf.name LIKE 'dxf_label'");
		db.execSQL("DETACH DATABASE new_meta");

		db.execSQL("UPDATE map_layer SET alterable = 1 WHERE alterable = 0;");
		db.execSQL("UPDATE map_layer SET visible = 1 WHERE map_id = 16 AND style_id is NULL;");

		db.beginTransaction();

	}

	private void changeWMSTable(Context context, ConnectionSource cSource) throws SQLException {
		InputStream is = context.getResources().openRawResource(R.raw.metabase_modify_wms_servers);
		DatabaseSeeder.executeOnMetaDatabase(cSource, is);
	}

}
