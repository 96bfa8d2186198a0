/*
 * Caches vector map tiles as image blobs in one SQLite table keyed by tile id and map id, through
 * a single lazily created instance of a CacheDatabase subclass. getInstance opens the database
 * file at the configured cache path and creates the table only when that file was absent
 * beforehand. closeDbInstance closes the connection and clears the instance, so the next
 * getInstance reopens it. Every query runs inside the shared dbLock monitor, and database
 * exceptions are logged and turned into false or null results instead of being rethrown.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.graphics.Bitmap;
import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.File;
import java.util.List;
import java.util.TreeMap;

import jsqlite.CacheDatabase;
import jsqlite.JniTileWrapper;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

public class VectorDatabaseCache extends CacheDatabase
{
    private static final String TAG = VectorDatabaseCache.class.getSimpleName();

    /**
     * Set only by getInstance and cleared by closeDbInstance. Both are static synchronized, so
     * they serialize on the class object.
     */
    private static VectorDatabaseCache mInstance = null;

    /**
     * Passed as the image size to storeRow, retrieveRow and retrieveRows, so tiles are written and
     * read with the same value.
     */
    private static final int CACHE_IMG_SIZE = 256;
    private static final String CACHE_TABLE_NAME = "vector_tiles";
    private static final String KEY_ID = "id";
    private static final String KEY_IMG = "image";
    private static final String KEY_MAP_ID = "map_id";

    /**
     * With the composite primary key, a tile id can exist once per map, and INSERT OR REPLACE
     * overwrites that row instead of adding a duplicate.
     */
    private static final String CREATE_CACHE_TABLE = "CREATE TABLE "
            + CACHE_TABLE_NAME + " (" + KEY_ID + " INTEGER NOT NULL," + KEY_IMG + " BLOB,"
            + KEY_MAP_ID + " INTEGER NOT NULL, PRIMARY KEY (" + KEY_ID + ", " + KEY_MAP_ID + "));";

    /**
     * This lock is separate from the class monitor used by the static methods. It serializes every
     * call made through the single connection across threads.
     */
    final private static Object dbLock = new Object();

    public static synchronized boolean cacheExists()
    {
        // Only checks for the file; it neither opens the database nor creates the instance.
        return new File(getCachePath()).exists();
    }

    /**
     * Constructor
     */
    private VectorDatabaseCache()
    {
        String cacheDbPath = getCachePath();
        File cacheDbFile = new File(cacheDbPath);

        // Existence is read before open, so the table is created only for a file that did not
        // exist before this constructor ran.
        boolean cacheExists = cacheDbFile.exists();

        try
        {
            super.open(cacheDbPath);
            if (!cacheExists)
                super.execSQL(CREATE_CACHE_TABLE);
        } catch (jsqlite.Exception e)
        {
            // The jsqlite exception is replaced by this unchecked one. Because the constructor
            // throws, getInstance never assigns mInstance, so the next getInstance call tries
            // again.
            throw new IllegalStateException("Cannot initialize vector cache");
        }
    }

    /**
     * Closes opened database and erases instance of object.
     */
    public static synchronized void closeDbInstance()
    {
        if (mInstance != null)
        {
            synchronized (dbLock)
            {
                // close runs under dbLock so it cannot interleave with a query still in progress
                // on another thread.
                mInstance.close();
            }
            mInstance = null;
        }
    }

    /**
     * Returns path to cache database.
     *
     * @return
     */
    private static String getCachePath()
    {
        // The vector extension is appended directly to the configured cache path, with no
        // separator added.
        return AppProperties.getInstance().getCachePath() + CacheDbExtensions.VECTOR.dbExtension;
    }

    //========================================================================
    //                                            public methods
    //========================================================================

    /**
     * Returns singleton instance of this class.
     *
     * @return
     */
    public static synchronized VectorDatabaseCache getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new VectorDatabaseCache();
        }
        return mInstance;
    }

    /**
     * Checks if tile with specified parameters is in database.
     *
     * @param url
     * @return true if tile is in database or false otherwise
     */
    public boolean isTileInDB(TileUrl url, int mapId)
    {
        boolean res;

        long tileID = url.getTileId();
        // Bound to the two ? placeholders in order: tile id first, then map id.
        long[] args = {tileID, mapId};

        String existsSql = "SELECT 1 FROM " + CACHE_TABLE_NAME + " WHERE " + KEY_ID + "= ? AND "
                + KEY_MAP_ID + "= ?";

        try
        {
            synchronized (dbLock)
            {
                res = isTileInDb(existsSql, args);
            }
        } catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Error while checking the cache: " + e.getMessage());
            // A database error is reported as the tile being absent.
            res = false;
        }

        return res;
    }

    /**
     * Adds tile to cache database. If tile is already in cache, then it is updated (cause REPLACE is used).
     *
     * @param url
     * @param bmp
     */
    public void addTileToDB(TileUrl url, int mapId, Bitmap bmp)
    {
        long tileID = url.getTileId();
        long[] args = {tileID, mapId};

        try
        {
            // The columns are listed as id, map_id, image, matching the two args followed by the
            // bitmap that storeRow writes.
            String storeSql = "INSERT OR REPLACE INTO " + CACHE_TABLE_NAME + " (" + KEY_ID
                    + ", " + KEY_MAP_ID + ", " + KEY_IMG + ") VALUES (?, ?, ?)";

            synchronized (dbLock)
            {
                storeRow(storeSql, bmp, args, CACHE_IMG_SIZE);
            }
        } catch (jsqlite.Exception e)
        {
            // Failures are only logged, so the caller cannot tell that the tile was not stored.
            Log.e(TAG, "Cannot add tile to cache");
        }
    }

    /**
     * Same upsert as addTileToDB, but it writes the pixels of a native bitmap holder, and no image
     * size is passed.
     */
    public void addHolderToDB(TileUrl url, int mapId, JniBitmapHolder bitmapHolder)
    {
        long tileID = url.getTileId();
        long[] args = {tileID, mapId};
        String storeSql = "INSERT OR REPLACE INTO " + CACHE_TABLE_NAME + " (" + KEY_ID
                + ", " + KEY_MAP_ID + ", " + KEY_IMG + ") VALUES (?, ?, ?)";

        try
        {
            synchronized (dbLock)
            {
                storeBitmapHolder(storeSql, bitmapHolder, args);
            }
        } catch (jsqlite.Exception e)
        {
            Log.e(TAG, "Cannot add bitmap holder to cache");
        }
    }

    public void addEmptyTileToDB(TileUrl url, int mapId)
    {
        // Passes a null bitmap through the normal upsert. If storeRow writes the row, isTileInDB
        // reports the tile as present even though no image was given.
        addTileToDB(url, mapId, null);
    }

    /**
     * Retrieves tiles with specified parameters from database.
     *
     * @param url
     * @param mapId
     * @return
     */
    public JniBitmapHolder getTileFromDB(TileUrl url, int mapId)
    {
        JniBitmapHolder holder;

        long tileId = url.getTileId();
        String retrieveSql = "SELECT " + KEY_IMG + " FROM " + CACHE_TABLE_NAME + " WHERE "
                + KEY_ID + "= ? AND " + KEY_MAP_ID + "= ?";
        long[] args = {tileId, mapId};

        try
        {
            synchronized (dbLock)
            {
                holder = retrieveRow(retrieveSql, args, CACHE_IMG_SIZE);
            }
        } catch (jsqlite.Exception e)
        {
            // Any database error yields null to the caller.
            Log.e(TAG, "Error retrieving tile, returning empty tile");
            holder = null;
        }

        return holder;
    }

    /**
     * Deletes all entries for given map in database.
     *
     * @param mapId
     */
    public void clearCacheForMap(int mapId)
    {
        // mapId is an int, so only a numeric literal is concatenated. For example, map 7 gives
        // DELETE FROM vector_tiles WHERE map_id=7.
        String sql = "DELETE FROM " + CACHE_TABLE_NAME + " WHERE " + KEY_MAP_ID + "=" + mapId;
        try
        {
            synchronized (dbLock)
            {
                execSQL(sql);
            }

            Log.d(TAG, "Vector cache for map " + mapId + " cleared");
        } catch (jsqlite.Exception ex)
        {
            Log.w(TAG, "Did not clear cache for map " + mapId);
        }
    }

    /**
     * Fetches, in one call, the cached tiles from the list for one map. Both queries inline the
     * tile ids and bind only the map id. The method returns null for a null or empty list, on a
     * database error, or when retrieveRows returns null.
     */
    public TreeMap<TileUrl, JniBitmapHolder> getTilesArray(List<TileUrl> list, int mapId)
    {
        TreeMap<TileUrl, JniBitmapHolder> tilesMap = null;

        if (list != null && !list.isEmpty())
        {
            StringBuilder countQuery = new StringBuilder();
            countQuery.append("SELECT COUNT(").append(KEY_ID).append(") FROM ").append(CACHE_TABLE_NAME)
                    .append(" WHERE ").append(KEY_MAP_ID).append("=? AND ").append(KEY_ID).append(" IN (");

            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("SELECT ").append(KEY_ID).append(", ").append(KEY_IMG).append(" FROM ")
                    .append(CACHE_TABLE_NAME).append(" WHERE ").append(KEY_MAP_ID).append("=? AND ")
                    .append(KEY_ID).append(" IN (");

            // Each id goes into both builders, with commas only between ids. For example, ids 10
            // and 42 give id IN (10,42).
            for (int i = 0; i < list.size(); ++i)
            {
                if (i > 0)
                {
                    queryBuilder.append(",");
                    countQuery.append(",");
                }
                long tileId = list.get(i).getTileId();
                queryBuilder.append(tileId);
                countQuery.append(tileId);
            }

            queryBuilder.append(")");
            countQuery.append(")");

            // This single value fills the only ? in both the count query and the data query.
            long[] args = {mapId};

            try
            {
                JniTileWrapper[] tileWrapperArray;

                synchronized (dbLock)
                {
                    tileWrapperArray = retrieveRows(countQuery.toString(), queryBuilder.toString(), args,
                            CACHE_IMG_SIZE);
                }

                if (tileWrapperArray == null)
                    Log.w(TAG, "Retrieving tile array resulted in null");
                else
                {
                    tilesMap = new TreeMap<>();
                    for (JniTileWrapper tileWrapper : tileWrapperArray)
                    {
                        // Keys are rebuilt from the stored id, so the TreeMap orders them by
                        // TileUrl's ordering, and ids repeated in the input list end up as one
                        // entry.
                        tilesMap.put(TileUrl.getFromId(tileWrapper.getTileId()), tileWrapper.getHolder());
                    }
                }
            } catch (jsqlite.Exception ex)
            {
                Log.e(TAG, "Error retrieving tile array: " + ex.getMessage());
            }
        }

        return tilesMap;
    }

    /**
     * Deletes database file.
     */
    public static synchronized boolean deleteDbFile()
    {
        // The connection is closed and the instance cleared before the file is removed.
        closeDbInstance();
        String cacheDbPath = getCachePath();
        File cacheDbFile = new File(cacheDbPath);
        boolean wasAnyFileDeleted = cacheDbFile.delete();
        File cacheDbJournalFile = new File(cacheDbPath + "-journal");
        // The journal delete is always evaluated, because it sits on the left of ||. The result is
        // true if either the database file or its -journal file was deleted.
        return cacheDbJournalFile.delete() || wasAnyFileDeleted;
    }
}
