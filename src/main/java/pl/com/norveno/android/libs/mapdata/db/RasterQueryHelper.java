/*
 * Derives raster database indexes from the db_index column of LayerRaster rows: the current index
 * is the highest value, the next is one above it, and a per-index layer count is also available.
 */
package pl.com.norveno.android.libs.mapdata.db;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;

public class RasterQueryHelper {

	public static int getNextDbIndex(MetaDatabaseHelper dbHelper) throws SQLException {
		// Example: a highest db_index of 3 gives 4; with no rows the current index is 0, so the
		// first index handed out is 1.
		return getCurrentDbIndex(dbHelper) + 1;
	}

	public static int getLayersInDb(MetaDatabaseHelper dbHelper, int index) throws SQLException {
		int result = 0;
		String[] layerCountPerDbResult = dbHelper.getDaoFor(LayerRaster.class).queryBuilder().selectRaw("COUNT(id)").
				where().eq("db_index", index).
				queryRawFirst();
		if (layerCountPerDbResult != null && layerCountPerDbResult.length != 0) {
			try {
				// The count arrives as text; a value that fails to parse leaves the result at 0.
				result = Integer.valueOf(layerCountPerDbResult[0]);
			}
			catch (NumberFormatException e) {
			}
		}
		return result;
	}

	public static int getCurrentDbIndex(MetaDatabaseHelper dbHelper) throws SQLException {
		int result = 0;
		String[] maxDbIndexResult = dbHelper.getDaoFor(LayerRaster.class).queryBuilder().selectRaw("MAX(db_index)").queryRawFirst();
		if (maxDbIndexResult != null && maxDbIndexResult.length != 0) {
			try {
				// With no rows MAX yields NULL, which either fails the check above or makes
				// Integer.valueOf throw NumberFormatException, so the result stays 0.
				result = Integer.valueOf(maxDbIndexResult[0]);
			}
			catch (NumberFormatException e) {
			}
		}
		return result;
	}

}
