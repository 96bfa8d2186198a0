/*
 * Data database upgrade step for versions below 3. Its SQL is read from the asset
 * sql/1to3converter.sql, and advancedConverter does nothing.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import jsqlite.Database;

public class OneToThreeDataDbConverter extends DataDbConverter {

	private static final String CONVERTER_FILE = "sql/1to3converter.sql";

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		return oldVersion < 3;
	}

	@Override
	public InputStream getConverterFileStream(AssetManager assetManager) throws IOException {
		return assetManager.open(CONVERTER_FILE);
	}

	@Override
	public void advancedConverter(Database db) {
	}

}
