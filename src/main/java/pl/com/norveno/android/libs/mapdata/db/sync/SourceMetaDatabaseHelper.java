package pl.com.norveno.android.libs.mapdata.db.sync;

import android.content.Context;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

/**
 * Meta database helper over another meta DB file (for example the meta_db.sqlite of an
 * extracted project), read as the source when syncing into the app's own meta DB.
 */
public class SourceMetaDatabaseHelper extends MetaDatabaseHelper {

	public SourceMetaDatabaseHelper(Context context, String dbFilePath) {
		super(context, dbFilePath);
	}
}
