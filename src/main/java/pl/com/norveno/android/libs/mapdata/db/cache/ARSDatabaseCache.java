package pl.com.norveno.android.libs.mapdata.db.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Klasa bazy danych do przechowywania kafelków map ARS (orto, topo, skan).
 */
public class ARSDatabaseCache {

    /**
     * Tag used for the log entries written by this class.
     */
    final static String TAG = ARSDatabaseCache.class.getSimpleName();

    private static final String CACHE_TABLE_ORTO = "tiles_orto";
    private static final String CACHE_TABLE_SKAN = "tiles_skan";
    private static final String CACHE_TABLE_TOPO = "tiles_topo";

    /**
     * The three tables share one schema: id is the INTEGER PRIMARY KEY, so each table holds at
     * most one image per tile id.
     */
    private static final String CREATE_CACHE_TABLE_ORTO = "CREATE TABLE " + CACHE_TABLE_ORTO + " (id INTEGER PRIMARY KEY, image BLOB NOT NULL);";
    private static final String CREATE_CACHE_TABLE_SKAN = "CREATE TABLE " + CACHE_TABLE_SKAN + " (id INTEGER PRIMARY KEY, image BLOB NOT NULL);";
    private static final String CREATE_CACHE_TABLE_TOPO = "CREATE TABLE " + CACHE_TABLE_TOPO + " (id INTEGER PRIMARY KEY, image BLOB NOT NULL);";
    private static final String ID_COLUMN_NAME = "id";
    private static final String IMAGE_COLUMN_NAME = "image";
    
    /**
     * Baza danych do cachowania uzyskanych kafelków w formacie Sqlite
     */
    private SQLiteDatabase cacheDb;
    /**
     * closeDbInstance holds this lock while closing cacheDb. A caller that takes it through
     * getCacheDbLock therefore cannot have the handle closed in the middle of its work.
     */
    private final Object cacheDbLock = new Object();

    /**
     *  Prywatny konstruktor tworzący obiekt bazy danych dla ARS
     */
    private ARSDatabaseCache() {
        String dbPath = getCachePath();
        File dbFile = new File(dbPath);

        // The tables are created only when the file did not exist before opening. An existing file
        // is opened as it is.
        if (dbFile.exists()) {
            cacheDb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        } else {
            cacheDb = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
            cacheDb.execSQL(CREATE_CACHE_TABLE_ORTO);
            cacheDb.execSQL(CREATE_CACHE_TABLE_TOPO);
            cacheDb.execSQL(CREATE_CACHE_TABLE_SKAN);
        }
    }

    /**
     *  Jedyna instancja klasy (singleton)
     */
    private static ARSDatabaseCache mInstance = null;

    /**
     * Zwraca instancje klasy <class>ARSDatabaseCache<class/>(singleton).
     * @return Instancja klasy {@link ARSDatabaseCache}
     */
    public synchronized static ARSDatabaseCache getInstance() {
        // The instance is created lazily. After closeDbInstance sets mInstance to null, the next
        // call opens the file again.
        if (mInstance == null) {
            mInstance = new ARSDatabaseCache();
        }
        return mInstance;
    }

    public Object getCacheDbLock() {
        return cacheDbLock;
    }

    /**
     * This method and getInstance are both static synchronized, so closing cannot interleave with
     * creating a new instance.
     */
    public synchronized static void closeDbInstance() {
        if (mInstance != null) {
            synchronized (mInstance.getCacheDbLock()) {
                mInstance.cacheDb.close();
            }
            mInstance = null;
        }
    }

    private static String getCachePath() {
        // deleteDbFile relies on this being the same path the constructor opened.
        return AppProperties.getInstance().getCachePath() + CacheDbExtensions.ARS.dbExtension;
    }
    /**
     *  Metoda przygotowuje dane kafelka do zapisu w bazie danych
     *
     * @param mTileUrl kafelek uzyskany z layera podkładowego
     * @param bmp  obiekt klasy {@link Bitmap}
     * @param layerName nazwa warstwy mapy podkładowej
     */
    public void addTileToDB(TileUrl mTileUrl, Bitmap bmp, String layerName) {
        ContentValues cv = null;
        long tileId = mTileUrl.getTileId();
        try {
            cv = new ContentValues();
            cv.put(ID_COLUMN_NAME, tileId);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out); // TODO: lepsza kompresja bitmap
                cv.put(IMAGE_COLUMN_NAME, out.toByteArray());
            } finally {
                // ByteArrayOutputStream.close declares IOException, which is why the IOException
                // catch below is needed.
                out.close();
            }
            cacheDb.insertOrThrow(layerName, null, cv);
        } catch (IOException ex) {
            // The checked IOException is rethrown as an unchecked exception, keeping the cause.
            throw new IllegalStateException("IOException: " + ex.getMessage(), ex);
        } catch (SQLException ex) {
            // The tile id and URL are logged before the exception is rethrown to the caller.
            Log.e(TAG, String.format("SQLException: tileId=%d, url=%s %n%s", tileId, mTileUrl, ex.getMessage()));
            throw ex;
        }
    }

    /**
     *  Metoda sprawdza w pamięci wewnętrznej urządzenia czy istnieje taki kafelek
     *
     * @param mTileUrl kafelek uzyskany z layera podkładowego
     * @param layerName nazwa warstwy mapy podkładowej
     * @return true - jeśli kafelek istnieje w bazie i false - w przeciwnym przypadku.
     */
    public boolean isTileInDB(TileUrl mTileUrl, String layerName) {
        Cursor cur = cacheDb.rawQuery("SELECT COUNT(*) FROM '" + layerName + "' WHERE " + ID_COLUMN_NAME + " = ?",
                new String[] { String.valueOf(mTileUrl.getTileId()) });
        try {
            if (!cur.moveToFirst())
                return false;
            else
                return cur.getInt(0) == 1;
        } finally {
            cur.close();
        }
    }

    /**
     *
     * @param mTileUrl kafelki uzyskane z layera podkładowego
     * @param layerName nazwa warstwy mapy podkładowej
     * @return mapa kafelków i danych ich obrazów lub null dla pustej listy
     */
    public TreeMap<TileUrl,byte[]> getTilesArray(List<TileUrl> mTileUrl, String layerName) {
        // A null or empty list returns null, not an empty map, so callers must check for null.
        if (mTileUrl == null || mTileUrl.size() == 0)
            return null;
        // A TreeMap with no comparator needs TileUrl to be Comparable. Without that, put throws
        // ClassCastException.
        TreeMap<TileUrl, byte[]> tileArray = new TreeMap<TileUrl, byte[]>();
        String query = "SELECT %1$s, %2$s FROM '%3$s' WHERE %1$s IN (%4$s)";
        String ids = "";
        // The ids are quoted and comma-separated, e.g. tile ids 5 and 7 give "'5', '7'".
        for (int i = 0; i < mTileUrl.size(); i++) {
            ids += "'" + mTileUrl.get(i).getTileId() + "'";
            if (i < mTileUrl.size() - 1)
                ids += ", ";
        }
        Cursor cursor = cacheDb.rawQuery(String.format(query, ID_COLUMN_NAME, IMAGE_COLUMN_NAME, layerName, ids), null);
        try {
            while (cursor.moveToNext()) {
                byte[] image = cursor.getBlob(cursor.getColumnIndex(IMAGE_COLUMN_NAME));
                // Each key is rebuilt from the stored id, not taken from the input list.
                tileArray.put(TileUrl.getFromId(cursor.getLong(cursor.getColumnIndex(ID_COLUMN_NAME))), image);
            }
        } finally {
            cursor.close();
        }
        return tileArray;

    }
    /**
     * Metoda odczytuje kafelek z bazy danych.
     *
     * @param mTileUrl kafelek uzyskany z layera podkładowego
     * @param layerName nazwa warstwy mapy podkładowej
     * @return obiekt klasy {@link Bitmap} lub null, jeśli kafelka nie ma w bazie
     */
    public Bitmap getTileFromDB(TileUrl mTileUrl, String layerName) {
        Cursor cur = cacheDb.rawQuery("SELECT " + IMAGE_COLUMN_NAME + " FROM '" + layerName + "' WHERE " + ID_COLUMN_NAME + " = ?",
                new String[] { String.valueOf(mTileUrl.getTileId()) });
        try {
            if (!cur.moveToFirst()) {
                return null;
            } else {
                byte[] image = cur.getBlob(cur.getColumnIndex(IMAGE_COLUMN_NAME));
                return BitmapFactory.decodeByteArray(image, 0, image.length);
            }
        } finally {
            cur.close();
        }
    }

    /**
     * Kasuje plik z cachem, wcześniej zamykając bazę metodą {@link #closeDbInstance()}.
     */
    public synchronized static boolean deleteDbFile() {
        // make sure we dont hold file handle
        closeDbInstance();
        // The instance is closed first so no open handle keeps the file. The "-journal" file
        // SQLite keeps beside the database is removed as well.
        String cacheDbPath = ARSDatabaseCache.getCachePath();
        File cacheDbFile = new File(cacheDbPath);

        boolean wasAnyFileDeleted = cacheDbFile.delete();

        cacheDbFile = new File(cacheDbPath + "-journal");
        // The journal delete is the left operand, so it always runs. The result is true if either
        // file was removed.
        return cacheDbFile.delete() || wasAnyFileDeleted;
    }


}
