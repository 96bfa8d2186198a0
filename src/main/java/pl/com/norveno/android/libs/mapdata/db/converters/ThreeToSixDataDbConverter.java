/*
 * Data database upgrade step for versions below 6. Its work is the SQL in the asset
 * sql/3to6converter.sql, opened through the given AssetManager, and advancedConverter adds
 * nothing.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import jsqlite.Database;

public class ThreeToSixDataDbConverter extends DataDbConverter {

	private static final String CONVERTER_FILE = "sql/3to6converter.sql";

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		return oldVersion < 6;
	}

	@Override
	public InputStream getConverterFileStream(AssetManager assetManager) throws IOException {
		return assetManager.open(CONVERTER_FILE);
	}

	@Override
	public void advancedConverter(Database db) {

	}

}
