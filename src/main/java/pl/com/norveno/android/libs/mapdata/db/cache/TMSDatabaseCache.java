/*
 * Stores and reads TMS map tiles in a single SQLite database through the native jsqlite wrapper,
 * keyed by tile id and layer id. One lazily created instance is shared; closeDbInstance closes it
 * and clears the reference so that the next getInstance reopens the file. Every database call goes
 * through the static dbLock, which close also takes, so a read or write never overlaps closing.
 * Read and write failures are logged and turned into null, false or 0 results, so callers never
 * see a jsqlite exception after construction.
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

public class TMSDatabaseCache extends CacheDatabase {

    private static final String TAG = TMSDatabaseCache.class.getSimpleName();
    /**
     * Static, so it still guards the connection while closeDbInstance is clearing mInstance.
     */
    private static final Object dbLock = new Object();

    private static final String KEY_ID = "id";
    private static final String KEY_IMG = "image";
    private static final String KEY_LAYER_ID = "layer_id";
    private static final String CACHE_TABLE_NAME = "tms_tiles";
    /**
     * The composite key lets the same tile id be stored once per layer.
     */
    private static final String CREATE_CACHE_TABLE = "CREATE TABLE " + CACHE_TABLE_NAME +
            " (" + KEY_ID + " INTEGER NOT NULL, " +
            KEY_IMG + " BLOB, " +
            KEY_LAYER_ID + " INTEGER NOT NULL, " +
            "PRIMARY KEY (" + KEY_ID + ", " + KEY_LAYER_ID + "));";
    private static final int CACHE_IMG_SIZE = 256; // tile width and height in pixels

    private static TMSDatabaseCache mInstance = null;

    public synchronized static TMSDatabaseCache getInstance() {
        if(mInstance == null) {
            mInstance = new TMSDatabaseCache();
        }
        return mInstance;
    }

    private TMSDatabaseCache() {
        String dbPath = getCachePath();
        // Existence is checked before open, because opening creates the file; the table is created
        // only for a new file.
        boolean exists = (new File(dbPath)).exists();
        try {
            open(dbPath);
            if (!exists) {
                execSQL(CREATE_CACHE_TABLE);
            }
        } catch(jsqlite.Exception e) {
            // Initialization failure is fatal: getInstance propagates this exception and leaves
            // mInstance null.
            throw new IllegalStateException("Cannot initialize TMS cache");
        }
    }

    public synchronized static void closeDbInstance() {
        if (mInstance != null) {
            synchronized (dbLock) {
                mInstance.close();
            }
            // Cleared after close so that the next getInstance builds a new connection instead of
            // returning a closed one.
            mInstance = null;
        }
    }

    public JniBitmapHolder getHolderFromDB(TileUrl tile, int layerId) {
        String sql = "SELECT " + KEY_IMG + " FROM " +
                CACHE_TABLE_NAME + " WHERE " + KEY_ID + "=? AND "+ KEY_LAYER_ID + "=?";
        // Bound in SQL order, tile id first and then layer id.
        long[] args = new long[]{tile.getTileId(), layerId};
        JniBitmapHolder holder = null;
        try {
            synchronized (dbLock) {
                holder = retrieveRow(sql, args, CACHE_IMG_SIZE);
            }
        } catch(jsqlite.Exception e) {
            Log.e(TAG, "Cannot retrieve tile from cache: " + e.getMessage());
            return null;
        }
        return holder;
    }

    public void addTileToDB(TileUrl tile, int layerId, Bitmap bmp) {
        long id = tile.getTileId();
        // INSERT OR REPLACE overwrites any earlier image for the same tile and layer rather than
        // failing on the key.
        String insert = "INSERT OR REPLACE INTO "+ CACHE_TABLE_NAME
                + " (" + KEY_ID + ", " + KEY_LAYER_ID + ", " + KEY_IMG + ") VALUES (?, ?, ?)";

        long[] args = new long[] {id, layerId};
        try {
            synchronized (dbLock) {
                storeRow(insert, bmp, args, CACHE_IMG_SIZE);
            }
        } catch(jsqlite.Exception e) {
            Log.e(TAG, "Tile not put in cache: "+e.getMessage());
        }
    }
    /**
     * Stores bytes the caller has already encoded, so no tile size is passed, unlike addTileToDB.
     */
    public void addTileDataToDB(TileUrl tile, int layerId, byte[] pngData) {
        long id = tile.getTileId();
        String insert = "INSERT OR REPLACE INTO "+ CACHE_TABLE_NAME
                + " (" + KEY_ID + ", " + KEY_LAYER_ID + ", " + KEY_IMG + ") VALUES (?, ?, ?)";

        long[] args = new long[] {id, layerId};
        try {
            synchronized (dbLock) {
                storeRow(insert, pngData, args);
            }
        } catch(jsqlite.Exception e) {
            Log.e(TAG, "Tile not put in cache: "+e.getMessage());
        }
    }

    public boolean isTileInDB(TileUrl url, int layerId) {
        long id = url.getTileId();
        StringBuilder statementSb = new StringBuilder();
        statementSb.append("SELECT 1 FROM ").append(CACHE_TABLE_NAME)
                .append(" WHERE ").append(KEY_LAYER_ID).append("=? AND ")
                .append(KEY_ID).append("=?");
        // The order here is layer id then tile id, matching this query's placeholders, which is
        // the reverse of the other queries.
        long[] args = new long[]{layerId, id};
        boolean tileInDb = false;
        try {
            synchronized (dbLock) {
                tileInDb = isTileInDb(statementSb.toString(), args);
            }
        } catch (jsqlite.Exception e) {
            // Any error is reported as the tile being absent.
            Log.e(TAG, "Error checking for tile in db: " + e.getMessage() + " assuming false");
        }
        return tileInDb;
    }

    public double getAvgTileSize(int layerId) {
        // The int layer id is concatenated straight into the SQL; the result is the mean image
        // length in bytes, or 0 when the query fails.
        String avgLengthStatement = "SELECT avg(length(image)) FROM " + CACHE_TABLE_NAME + " WHERE " + KEY_LAYER_ID + "=" + layerId;
        double result = 0;
        try {
            synchronized (dbLock) {
                result = doubleResultQuery(avgLengthStatement);
            }
        } catch(jsqlite.Exception e) {
            // Silently ignore
        }
        return result;
    }

    /**
     * Returns null for a null or empty list, for a null result from retrieveRows, or on error;
     * otherwise a TreeMap ordered by TileUrl.
     */
    public TreeMap<TileUrl, JniBitmapHolder> getTilesArray(List<TileUrl> tiles, int layerId) {
        if(tiles == null || tiles.isEmpty()) {
            return null;
        }
        TreeMap<TileUrl, JniBitmapHolder> map = null;
        StringBuilder countStatementSb = new StringBuilder();
        // The count query gives the number of matching rows, which retrieveRows receives with the
        // select; both share the same inlined id list, so tiles 5 and 9 give "IN (5,9)" in each.
        countStatementSb.append("SELECT COUNT(").append(KEY_ID).append(") FROM ")
                        .append(CACHE_TABLE_NAME).append(" WHERE ")
                        .append(KEY_LAYER_ID).append("=? AND ").append(KEY_ID).append(" IN (");
        int i;
        for(i=0; i<tiles.size(); ++i) {
            if(i>0) {
                countStatementSb.append(",");
            }
            countStatementSb.append(tiles.get(i).getTileId());
        }
        countStatementSb.append(")");

        StringBuilder statementSb = new StringBuilder();
        statementSb.append("SELECT ").append(KEY_ID).append(", ").append(KEY_IMG).append(" FROM ")
                   .append(CACHE_TABLE_NAME).append(" WHERE ")
                   .append(KEY_LAYER_ID).append("=? AND ").append(KEY_ID).append(" IN (");
        for(i=0; i<tiles.size(); ++i) {
            if(i>0) {
                statementSb.append(",");
            }
            statementSb.append(tiles.get(i).getTileId());
        }
        statementSb.append(")");

        // Only the layer id is a bound parameter; the tile ids are already in the SQL text.
        long[] args = new long[]{layerId};
        try {
            JniTileWrapper[] tileHolders;
            synchronized (dbLock) {
                tileHolders = retrieveRows(countStatementSb.toString(), statementSb.toString(), args, CACHE_IMG_SIZE);
            }
            if(tileHolders == null) {
                Log.w(TAG, "Retrieving tile array resulted in null");
            } else {
                map = new TreeMap<TileUrl, JniBitmapHolder>();

                for(JniTileWrapper wrapper : tileHolders) {
                    map.put(TileUrl.getFromId(wrapper.getTileId()), wrapper.getHolder());
                }
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Error retrieving tile array: "+e.getMessage());
        }
        return map;
    }

    private static String getCachePath() {
        return AppProperties.getInstance().getCachePath() + CacheDbExtensions.TMS.dbExtension;
    }

    /**
     * Kasuje plik z cachem, wcześniej zamykając bazę metodą {@link #closeDbInstance()}.
     */
    public synchronized static boolean deleteDbFile() {
        // make sure we don't hold file handle
        closeDbInstance();
        String cacheDbPath = getCachePath();
        File cacheDbFile = new File(cacheDbPath);

        boolean wasAnyFileDeleted = cacheDbFile.delete();

        cacheDbFile = new File(cacheDbPath + "-journal");
        // Both deletes always run; the result is true if either the database or its journal was
        // removed.
        return cacheDbFile.delete() || wasAnyFileDeleted;
    }
}
