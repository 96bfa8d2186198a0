/*
 * Reads style resources stored as blobs in the StyleResource table, looked up by name and type.
 * Fonts are written out as files in the app directory so they can be loaded from a path, and an
 * existing file is reused without touching the database. Images are decoded straight to bitmaps.
 * Every failure is logged and reported to the caller as null.
 */
package pl.com.norveno.android.libs.mapdata.db;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.properties.AppProperties;

public class StyleResourcesReader {

	private static final String TAG = StyleResourcesReader.class.getSimpleName();

	public static File getFontFile(MetaDatabaseHelper helper, String fontName) {
		File fontFile = new File(AppProperties.getInstance().getAppPath(), fontName);
		// A file already present under this name is returned as is, so the database is read only
		// on the first request for each font.
		if (!fontFile.exists()) {
			try {
				// The first row whose name matches and whose type equals the FONT constant's
				// string form is used.
				StyleResource styleResource = helper.getDaoFor(StyleResource.class)
						.queryBuilder()
						.where().eq("name", fontName)
						.and().eq("type", StyleResource.StyleResourceType.FONT.toString())
						.queryForFirst();
				if (styleResource != null) {
					byte[] blob = styleResource.getData();
					FileOutputStream fileOuputStream = new FileOutputStream(fontFile);
					try {
						fileOuputStream.write(blob);
					} finally {
						fileOuputStream.close();
					}
				} else {
					Log.e(TAG, "No such font in database: " + fontName);
					// Null tells the caller the font is unavailable; no file is created in this
					// case.
					fontFile = null;
				}
			} catch (SQLException e) {
				Log.e(TAG, "Error while loading font from database: " + e.getMessage());
				fontFile = null;
			} catch (IOException e) {
				Log.e(TAG, "Error while creating temporary font file: " + e.getMessage());
				fontFile = null;
			}
		}
		return fontFile;
	}

	public static Bitmap getGraphicResource(MetaDatabaseHelper helper, String resourceName) {
		Bitmap bitmap = null;
		try {
			StyleResource styleResource = helper.getDaoFor(StyleResource.class)
					.queryBuilder()
					.where().eq("name", resourceName)
					.and().eq("type", StyleResource.StyleResourceType.IMAGE.toString())
					.queryForFirst();
			if (styleResource != null) {
				// Decoding is done by StyleResource; a missing row or an SQL error leaves the
				// result null.
				bitmap = styleResource.getDataAsBitmap();
			} else {
				Log.e(TAG, "No such graphic resource in database: " + resourceName);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Error while loading graphic resource from database: " + resourceName);
		}
		return bitmap;
	}
}
