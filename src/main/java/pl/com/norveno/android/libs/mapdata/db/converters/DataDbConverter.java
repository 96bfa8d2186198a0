package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import jsqlite.Database;

/**
 * One upgrade step of the data database: a SQL script from assets (or none) and code run after
 * it, applied when matches() accepts the old and new version.
 */
public abstract class DataDbConverter {

	public abstract boolean matches(int oldVersion, int newVersion);

	/**
	 * The converter's SQL script, or null when it has none.
	 */
	public abstract InputStream getConverterFileStream(AssetManager assetManager) throws IOException;

	public abstract void advancedConverter(Database db);
}
