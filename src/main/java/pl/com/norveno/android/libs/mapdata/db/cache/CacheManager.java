/*
 * Clears on-disk caches by cache type: the matching singleton is closed or asked to clear itself
 * first, and then the database file and its journal are deleted from the shared cache directory.
 * Vector-cache clearing for one map can also be run off the UI thread through the nested
 * AsyncTask.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import pl.com.norveno.android.libs.properties.AppProperties;

public class CacheManager {
    private static final String TAG = CacheManager.class.getSimpleName();
    private static final String JOURNAL_SUFFIX = "-journal";

    /**
     * Only touches the vector cache when it already exists, so clearing never creates an empty
     * database just to clear it.
     */
    public static void clearVectorCacheForMap(int mapId) {
        if (VectorDatabaseCache.cacheExists()) {
            VectorDatabaseCache.getInstance().clearCacheForMap(mapId);
        } else {
            Log.w(TAG, "Vector cache does not exist");
        }
    }

    public static void clearCache(CacheDbExtensions cacheExt) {
        String cachePath = AppProperties.getInstance().getCachePath();
        // Closing the singleton first releases its file handle before the delete below; OSM and
        // TMS both close the same TMS cache.
        switch (cacheExt) {
            case VECTOR:
                VectorDatabaseCache.closeDbInstance();
            break;
            case OSM:
                TMSDatabaseCache.closeDbInstance();
            break;
            case ARS:
                ARSDatabaseCache.closeDbInstance();
                break;
            case WMS:
                WMSDatabaseCache.getInstance().clearCache();
            break;
            case WMTS:
                WMTSDatabaseCache.getInstance().clearCache();
            break;
            case TMS:
                TMSDatabaseCache.closeDbInstance();
            break;
            default:
                throw new IllegalArgumentException("Unsupported cache extension: " + cacheExt);
        }
        // The results of both deletes are ignored, so a file that is missing or locked leaves no
        // error.
        new File(cachePath + cacheExt.dbExtension).delete();
        new File(cachePath + cacheExt.dbExtension + JOURNAL_SUFFIX).delete();
    }

    public static class ClearVectorCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The map id is read when the task runs, not when it is created.
            int currentMapId = AppProperties.getInstance().getSelectedMapId();
            clearVectorCacheForMap(currentMapId);
            return null;
        }
    }
}
