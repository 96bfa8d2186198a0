/*
 * Caches raster tiles as PNG files under a wms_cache directory below the base file path, laid out
 * as layer id / second id / zoom / tile id.png. A download goes to a temp_-prefixed path from
 * getTempCacheFile, then setTempCacheFilePersistent discards it if it is empty or otherwise
 * renames it over the final name. isTileInDB and getTileFromDB only look at final names, so
 * unfinished downloads are invisible to them. The instance holds no state beyond ensuring the root
 * directory exists, so closeDbInstance only drops the reference and deleteDbFile removes the whole
 * tree.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Implementacja cache'a danych rastrowych.
 * Normalnie dynamiczne dane przechowywane są w bazie sqlite.
 * Ale jednak dane rastrowe przechowywane są jako pliki na karta SD
 * */
public class WMSDatabaseCache
{
    final static String TAG = WMSDatabaseCache.class.getSimpleName();
    private final static String TEMP_FILE_PREFIX = "temp_";

    /**
     * Created lazily by getInstance. The constructor's only work is creating the cache root
     * directory.
     */
    private static WMSDatabaseCache mInstance = null;

    //The constructor is private
    private WMSDatabaseCache()
    {
        File cacheDbDir = getCacheDir();
        if( !cacheDbDir.exists() )
        {
            cacheDbDir.mkdirs();
        }
    }

    public static synchronized WMSDatabaseCache getInstance()
    {
        if( mInstance == null )
        {
            mInstance = new WMSDatabaseCache();
        }
        return mInstance;
    }

    static private String getCacheDirPath()
    {
        // Recomputed on every call rather than stored.
        return AppProperties.getInstance().getBaseFilePath() + File.separator + "wms_cache";
    }

    public static File getCacheDir()
    {
        return new File( getCacheDirPath() );
    }

    /**
     * Builds the directory layerId/tntInfoId/zoom and creates it if missing. For example, layer 3,
     * id 1 and zoom 12 give wms_cache/3/1/12.
     */
    private static File prepareCacheDir( int layerId, int tntInfoId, TileUrl tileUrl )
    {
        String cacheSubDir = String.valueOf( layerId ) + File.separator +
                String.valueOf( tntInfoId ) + File.separator + String.valueOf(
                tileUrl.getZoom() );
        File cacheDir = new File( getCacheDirPath(), cacheSubDir );
        if( !cacheDir.exists() )
        {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    private static File prepareTempFile( File subDir, TileUrl tileUrl )
    {
        // The temp_ prefix keeps a file still being written apart from the final tile name that
        // lookups check.
        File tempFile = new File( subDir, TEMP_FILE_PREFIX + String.valueOf( tileUrl.getTileId() )
                + ".png" );
        return tempFile;
    }

    private static File prepareCacheFile( File subDir, TileUrl tileUrl )
    {
        File cacheFile = new File( subDir, String.valueOf( tileUrl.getTileId() )
                + ".png" );
        return cacheFile;
    }

    /**
     * Builds the same path as prepareCacheDir followed by prepareCacheFile, but creates no
     * directories, so lookups do not leave empty folders behind.
     */
    private static File prepareCacheFile( int layerId, int tntInfoId, TileUrl tileUrl )
    {
        String cacheFilePath = String.valueOf( layerId ) + File.separator +
                String.valueOf( tntInfoId ) + File.separator + String.valueOf(
                tileUrl.getZoom() ) + File.separator + String.valueOf( tileUrl.getTileId() )
                + ".png";
        return new File( getCacheDirPath(), cacheFilePath );
    }

    /**
     * Averages the byte length of the plain files one level below each zoom directory of the
     * layer, temp files included. For example, files of 1000 and 3000 bytes give 2000.0, and the
     * result is 0.0 when there are no files.
     */
    public double getAvgTileSize( int layerId, int layerTntId )
    {
        double size = 0;
        int count = 0;
        String subDirPath = String.valueOf( layerId ) + File.separator +
                String.valueOf( layerTntId );
        File layerDir = new File( getCacheDirPath(), subDirPath );
        if( layerDir.exists() )
        {
            for( File subDir : layerDir.listFiles() )
            {
                if( subDir.isDirectory() )
                {
                    for( File tileFile : subDir.listFiles() )
                    {
                        if( !tileFile.isDirectory() )
                        {
                            size += tileFile.length();
                            count++;
                        }
                    }
                }
            }
        }

        return count > 0
                ? size / (double) count : 0.0;
    }

    /**
     * Only returns a path and creates its directories. The caller writes the file and then passes
     * it to setTempCacheFilePersistent to make it a cache entry.
     */
    public File getTempCacheFile( int layerId, int tntInfoId, TileUrl tileUrl )
    {
        File cacheSubDir = prepareCacheDir( layerId, tntInfoId, tileUrl );
        return prepareTempFile( cacheSubDir, tileUrl );
    }

    public static long getCacheSize()
    {
        return calculateSizeRec( getCacheDir() );
    }

    /**
     * Sums file lengths depth first; a path that does not exist counts as 0.
     */
    private static long calculateSizeRec( File file )
    {
        long size = 0;
        if( !file.exists() )
        {
            size = 0;
        }
        else if( file.isDirectory() )
        {
            for( File childFile : file.listFiles() )
            {
                size += calculateSizeRec( childFile );
            }
        }
        else
        {
            size = file.length();
        }
        return size;
    }

    public void setTempCacheFilePersistent( int layerId, int tntInfoId, TileUrl tileUrl, File tempFile )
    {
        // An empty file is discarded, so it never replaces or becomes a cached tile.
        if( tempFile.length() == 0 )
        {
            tempFile.delete();
        }
        else
        {
            File cacheSubDir = prepareCacheDir( layerId, tntInfoId, tileUrl );
            File cacheFile = prepareCacheFile( cacheSubDir, tileUrl );
            // The old tile is deleted first because File.renameTo is not guaranteed to overwrite
            // an existing target.
            if( cacheFile.exists() )
            {
                cacheFile.delete();
            }
            tempFile.renameTo( cacheFile );
        }

    }

    /**
     * Checks if tile with specified parameters is in database.
     * @param url
     * @param projection
     * @param layerId
     * @return true if tile is in database or false otherwise
     */
    public boolean isTileInDB( TileUrl url, int projection, int layerId )
    {
        // The arguments are reordered here: layerId becomes the first path segment and projection
        // the second.
        return prepareCacheFile( layerId, projection, url ).exists();
    }

    /**
     * Deletes children depth first, then the directory itself. A path that is missing or is not a
     * directory lists as null and is left untouched.
     */
    private void clearDirRec( File dirToClear )
    {
        final File[] files = dirToClear.listFiles();
        if( files != null )
        {
            for( final File file : files )
            {
                if( file.isDirectory() )
                {
                    clearDirRec( file );
                }
                file.delete();
            }
            dirToClear.delete();
        }
    }

    public void clearCacheForLayer( int layerId, int projection )
    {
        File layerCacheDir = new File( getCacheDir(), String.valueOf( layerId ) );
        File layerTntDir = new File( layerCacheDir, String.valueOf( projection ) );
        clearDirRec( layerTntDir );
        File[] files = layerCacheDir.listFiles();
        // The layer directory is removed only when no other projection directory remains. For
        // example, clearing 3/1 while 3/2 exists keeps 3.
        if( files != null && files.length == 0 )
        {
            clearDirRec( layerCacheDir );
        }
    }

    public void clearCache()
    {
        clearDirRec( getCacheDir() );
    }

    /**
     * Retrieves tiles with specified parameters from database.
     * @param url
     * @param layerId
     * @param projection
     * @return
     */
    public Bitmap getTileFromDB( TileUrl url, int layerId, int projection, Bitmap inBitmap )
    {
        Bitmap bmp = null;
        File cacheFile = prepareCacheFile( layerId, projection, url );
        if( cacheFile.exists() )
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inMutable = true;
            opts.inBitmap = inBitmap;
            opts.inSampleSize = 1;
            opts.inPreferredConfig = inBitmap.getConfig();
            bmp = BitmapFactory.decodeFile( cacheFile.getAbsolutePath(), opts );
        }
        return bmp;
    }

    /**
     * Erases instance of object.
     */
    public synchronized static void closeDbInstance()
    {
        // Only drops the reference: files stay on disk, and the next getInstance recreates the
        // root directory if it is missing.
        mInstance = null;
    }

    public synchronized static void deleteDbFile()
    {
        // Obtains the instance, creating it and the root directory if needed, then deletes the
        // whole tree, root included.
        WMSDatabaseCache.getInstance().clearCache();
    }
}
