/*
 * Empties a project metadata database of its map, style and raster or vector layer content, then
 * compacts the file. Seven tables are cleared and matching Layer rows are deleted inside one
 * batch. The VACUUM runs after that batch ends, and the helper is closed last.
 */
package pl.com.norveno.android.libs.mapdata.db.utils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;

import java.util.List;
import java.util.concurrent.Callable;

import pl.com.norveno.android.libs.mapdata.db.DatabaseOpenHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;

public class MetaDbCleaner {
    
    public static void prepareEmptyProjectDb(String dbPath) throws Exception {
        final DatabaseOpenHelper srcMetaDbHelper = new DatabaseOpenHelper(dbPath, 16);
        final Dao<Layer, Integer> layerDao = srcMetaDbHelper.getDao(Layer.class);
        
        // callBatchTasks groups the clears and the delete into one batch on the same connection.
        layerDao.callBatchTasks(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // All rows of each listed table are removed, whatever layer they belong to.
                TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(), LayerRaster.class);
                TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(), LayerVector.class);
                TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(), LayerVectorAttribute.class);
                TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(), LayerVectorAttributeDict.class);
                TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(), Style.class);
                TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(), Map.class);
                TableUtils.clearTable(srcMetaDbHelper.getConnectionSource(), MapLayer.class);
                
                // Only Layer rows whose type column is RASTER or VECTOR are deleted. Layers of any
                // other type are kept.
                List<Layer> layersToDelete = layerDao.queryBuilder()
                    .where().in("type", Layer.LayerType.RASTER.toString(),
                            Layer.LayerType.VECTOR.toString()).query();
                layerDao.delete(layersToDelete);
                
                // The callable's return value is not used by this method.
                return null;
            }
        });
        
        // SQLite cannot VACUUM inside a transaction, so this step must come after the batch has
        // finished.
        srcMetaDbHelper.getSQLiteDatabase().execSQL("VACUUM");
        srcMetaDbHelper.close();
    }
}
