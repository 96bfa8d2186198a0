/*
 * Stores a font file in the metadata database as a FONT style resource named after the file,
 * holding its whole content as bytes. When a row with that name already exists, update is used
 * instead of create. A missing file is only logged and the import goes on, while a database error
 * is rethrown as IOException, which the package import turns into a rollback.
 */
package pl.com.norveno.android.libs.mapdata.osm;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;

public class OSMResourceImporter {

    private static final String TAG = OSMResourceImporter.class.getSimpleName();

    public void importFontFile(File fontFile, MetaDatabaseHelper helper) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            InputStream inputStream = new FileInputStream(fontFile);
            try {
                // Counted before the row is built; this count decides between update and create
                // below.
                long existingFontCount = helper.getDaoFor(StyleResource.class).queryBuilder()
                                               .where().eq("name", fontFile.getName()).countOf();

                IOUtils.copy(inputStream, baos);

                StyleResource styleResource = new StyleResource();
                styleResource.setName(fontFile.getName());
                styleResource.setType(StyleResource.StyleResourceType.FONT.toString());
                styleResource.setData(baos.toByteArray());
                if (existingFontCount > 0) {
                    helper.getDaoFor(StyleResource.class).update(styleResource);
                }
                else {
                    helper.getDaoFor(StyleResource.class).create(styleResource);
                }
            } finally {
                inputStream.close();
                baos.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not find OSM font file " + fontFile.getName());
        } catch (SQLException e) {
            Log.e(TAG, "Could not save font resource " + fontFile.getName() + ": " + e.getMessage());
            throw new IOException(e);
        }
    }
}
