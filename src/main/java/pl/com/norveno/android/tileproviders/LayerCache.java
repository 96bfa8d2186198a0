/*
 * Caches tile images held in JniBitmapHolder objects, in an LruCache keyed by tile id and guarded
 * by a read-write lock. An entry is either a holder with pixel data or an empty holder that marks
 * a tile with nothing to draw. Readers copy pixels into a bitmap the caller supplies rather than
 * receiving the holder. Every removal frees the holder's bitmap.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import jsqlite.InvalidBitmap;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

public class LayerCache {
    /**
     * Empty markers still cost a few units, so that many of them can fill the cache and be
     * evicted.
     */
    private static final int EMPTY_BITMAP_SIZE = 8;
    private final LruCache<Long, JniBitmapHolder> bitmapCache;
    private final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();
    private static final String TAG = LayerCache.class.getSimpleName();

    public LayerCache(int cacheSize, int tileSize) {
        super();
        // Capacity counts getBitmapBytes for each filled holder plus EMPTY_BITMAP_SIZE for each
        // empty marker.
        this.bitmapCache = new LruCache<Long, JniBitmapHolder>(cacheSize) {
            @Override
		    protected int sizeOf(Long key, JniBitmapHolder value) {
                if(value.isEmpty()) {
                    return EMPTY_BITMAP_SIZE;
                } else {
                    return value.getBitmapBytes();
                }
		    }
		    @Override
		    protected void entryRemoved(boolean evicted, Long key, JniBitmapHolder oldValue, JniBitmapHolder newValue) {
                // This also runs when put replaces an id and on evictAll, so the cache owns every
                // holder it stores from then on.
                oldValue.freeBitmap();
				super.entryRemoved(evicted, key, oldValue, newValue);
		    }
		};
    }

    /**
     * Returns the current total in the same units as sizeOf.
     */
    public double getSize() {
        return bitmapCache.size();
    }
    public int getMaxSize() {
        return bitmapCache.maxSize();
    }

    public void clear() {
        cacheLock.writeLock().lock();
        bitmapCache.evictAll();
        cacheLock.writeLock().unlock();
    }

    /**
     * Returns target only when a non-empty holder for the tile was copied into it. It returns null
     * for a missing tile, an empty marker, or a copy that fails with InvalidBitmap, which is
     * logged.
     */
    public Bitmap getToTarget(TileUrl tileUrl, Bitmap target) {
        long id = tileUrl.getTileId();
        Bitmap result = null;
        // The read lock lets many copies run at once while keeping out put and clear, whose
        // removals free holders under the write lock.
        cacheLock.readLock().lock();
        try {
            JniBitmapHolder tmpBitmap = bitmapCache.get(id);
            if (tmpBitmap != null && !tmpBitmap.isEmpty()) {
                tmpBitmap.populateBitmap(target);
                result = target;
            }
        } catch (InvalidBitmap e) {
            Log.e(TAG, "Cannot populate to target bitmap");
        } finally {
            cacheLock.readLock().unlock();
        }
        return result;
    }

    /**
     * Only a cached empty marker gives false.
     */
    public boolean isTileToDraw(TileUrl tileUrl) {
        long id = tileUrl.getTileId();
        cacheLock.readLock().lock();
        JniBitmapHolder tmpBitmap = bitmapCache.get(id);
        cacheLock.readLock().unlock();
        //not in cache, which means not empty. Therefore true.
        return tmpBitmap == null || !tmpBitmap.isEmpty();
    }

    public boolean isTileInCache(TileUrl tileUrl) {
        long id = tileUrl.getTileId();
        cacheLock.readLock().lock();
        boolean bitmapInCache = bitmapCache.get(id) != null;
        cacheLock.readLock().unlock();
        return bitmapInCache;
    }

    /**
     * True only for a cached empty marker; a missing tile gives false.
     */
    public boolean isTileEmpty(TileUrl tileUrl) {
        long id = tileUrl.getTileId();
        cacheLock.readLock().lock();
        JniBitmapHolder tmpBitmap = bitmapCache.get(id);
        boolean result = tmpBitmap != null && tmpBitmap.isEmpty();
        cacheLock.readLock().unlock();
        return result;
    }

    /**
     * Records that the tile has no content, so isTileToDraw returns false for it until the entry
     * is evicted or replaced. A null URL is ignored.
     */
    public void putEmptyBitmap(TileUrl tileUrl) {
        if (tileUrl != null) {
            long id = tileUrl.getTileId();
            JniBitmapHolder emptyBitmap = new JniBitmapHolder();
            cacheLock.writeLock().lock();
            bitmapCache.put(id, emptyBitmap);
            cacheLock.writeLock().unlock();
        }
    }

    public void putHolder(TileUrl tileUrl, JniBitmapHolder holder) {
        if (tileUrl != null && holder != null) {
            long id = tileUrl.getTileId();
            cacheLock.writeLock().lock();
            bitmapCache.put(id, holder);
            cacheLock.writeLock().unlock();
        }
    }

    public void putBitmap(TileUrl tileUrl, Bitmap bitmap) {
        if (tileUrl != null && bitmap != null) {
            Long id = tileUrl.getTileId();
            // The holder is built before the lock is taken, so the write lock covers only the put.
            JniBitmapHolder holder = new JniBitmapHolder(bitmap);
            cacheLock.writeLock().lock();
            bitmapCache.put(id, holder);
            cacheLock.writeLock().unlock();
        }
    }
}
