package pl.com.norveno.android.libs.forestinfo.data.access;

/**
 * The forest data database (SILP tables) opened through the map data helper: the file at dbPath,
 * with the given SQLiteDatabase open flags.
 */
public class DatabaseOpenHelper extends pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper {

	public DatabaseOpenHelper(String dbPath, int mode) {
		super(dbPath, mode);
	}
}
