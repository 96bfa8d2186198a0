/*
 * Replaces the app's raster database file, found at the path from AppProperties, with a copy of
 * the file at otherRasterDbPath. The old file is deleted first, and a failed delete is only
 * logged. When the other file is missing, nothing is copied to the current path.
 */
package pl.com.norveno.android.libs.mapdata.db.sync;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class RasterLayerSynchronizer {
	private static final String TAG = RasterLayerSynchronizer.class.getSimpleName();
	
	public static void sync(SourceMetaDatabaseHelper sourceMetaDbHelper, MetaDatabaseHelper appMetaDbHelper, String otherRasterDbPath) throws SQLException {
		File currentRasterDb = new File(AppProperties.getInstance().getRasterDbPath());
		if(currentRasterDb.exists()){
			if(!currentRasterDb.delete()){
				Log.w(TAG, "Current raster db file not deleted, ignoring");
			}
		}

		File otherRasterDb = new File(otherRasterDbPath);
		if(otherRasterDb.exists()){
			try {
				FileHelper.copy(otherRasterDb, currentRasterDb);
			} catch (IOException e) {
				// Wraps copy failures so that callers only see SQLException from this method.
				throw new SQLException(e);
			}
		}
	}
}
