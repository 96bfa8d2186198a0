/*
 * Keeps tile bitmaps in an Android LruCache keyed by each tile's long id, wraps each one with a
 * status and a claim counter, and sizes the cache by bitmap byte count. When an entry is dropped,
 * evicted or replaced, its bitmap goes to TemporaryBitmapPool for reuse, but only if no one still
 * holds a claim on it. get claims what it returns, so a claim that is never released keeps that
 * bitmap out of the pool. initInstance builds the one shared instance from a resource percentage
 * of the device memory class, and clears any earlier instance first.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import java.util.concurrent.atomic.AtomicInteger;

import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Bitmap LRU cache keyed by tile id.
 * Bitmaps are stored together with their status constants.
 */
public final class BitmapLruCache {
	private static final String TAG = BitmapLruCache.class.getSimpleName();

	/**
	 * DO_NOT_UPDATE makes isToDraw false, and only COMPLETE makes isComplete true.
	 */
	public static class CachedBitmap {
		public static final int DO_NOT_UPDATE = 0;
		public static final int INCOMPLETE = 1;
		public static final int COMPLETE = 2;
		
		private Bitmap bitmap;
		private int status;
		/**
		 * Counts claims not yet released; any value above zero makes isClaimed true, which
		 * entryRemoved checks before pooling the bitmap.
		 */
		private AtomicInteger claimCount = new AtomicInteger(0);
		
		public CachedBitmap(Bitmap bitmap, int status) {
			super();
			this.bitmap = bitmap;
			this.status = status;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public int getStatus() {
			return status;
		}
		
		public void release() {
			this.claimCount.decrementAndGet();
		}

		public void claim() {
			this.claimCount.incrementAndGet();
		}

		public boolean isClaimed() {
			return this.claimCount.get() > 0;
		}
		
		public boolean isComplete() {
			return status == COMPLETE;
		}

		public boolean isToDraw() {
			return status != DO_NOT_UPDATE;
		}

		public boolean isRecycled() {
			return bitmap == null || bitmap.isRecycled();
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		@Override
		public boolean equals(Object o) {
			boolean result = true;
			if (o != this) {
				CachedBitmap other = (CachedBitmap) o;
				// Since && binds tighter than ||, two entries are equal when their statuses match
				// and either both bitmaps are null or both are non-null and equal. For example,
				// status 1 with both bitmaps null is equal, but status 1 with one bitmap null is
				// not.
				if (other.status != this.status
					||	(this.bitmap != null || other.bitmap != null) 
					&& 	(this.bitmap == null || other.bitmap == null || !this.bitmap.equals(other.bitmap))) {
					result = false;
				}
			}
			return result;
		}
	}

	private final LruCache<Long, CachedBitmap> bitmapCache;

	
	private static BitmapLruCache instance = null;
	
	public BitmapLruCache(int size) {
		super();
		
		// The size is in bytes because sizeOf returns getByteCount, and an entry with a null
		// bitmap costs nothing.
		this.bitmapCache = new LruCache<Long, CachedBitmap>(size) {
			@Override
		    protected int sizeOf(Long key, CachedBitmap value) {
		        return value.bitmap == null ? 0 : value.bitmap.getByteCount();
		    }

		    @Override
		    protected void entryRemoved(boolean evicted, Long key,
		            CachedBitmap oldValue, CachedBitmap newValue) {
		    	// This runs on eviction, remove, replacement by put and evictAll. A claimed bitmap
		    	// is still in a caller's hands, so it must not be reused through the pool.
		    	if (!oldValue.isClaimed()) {
		    		TemporaryBitmapPool.getInstance().pushBitmap(oldValue.bitmap);
		    	}
		        super.entryRemoved(evicted, key, oldValue, newValue);
		    }
		};
	}

	public void clear() {
		bitmapCache.evictAll();
	}

	public CachedBitmap get(TileUrl tileUrl) {
		long id = tileUrl.getTileId();
		// The lookup and the claim happen as one step with respect to other get callers.
		synchronized (bitmapCache) {
			CachedBitmap tmpBitmap = bitmapCache.get(id);
			if (tmpBitmap != null) {
				tmpBitmap.claim();
			}
			return tmpBitmap;
		}
	}

	public String getCacheInformation() {
		String result =  String.format("Cache parameters: %n")
			+ String.format("evictionCount=%d %n", bitmapCache.evictionCount())
			+ String.format("hitCount=%d %n", bitmapCache.hitCount())
			+ String.format("missCount=%d %n", bitmapCache.missCount())
			+ String.format("allCount=%d %n", bitmapCache.hitCount() + bitmapCache.missCount())
			+ String.format("putCount=%d %n", bitmapCache.putCount())
			+ String.format("size=%d %n", bitmapCache.size());
		return result;	
	}

	public static BitmapLruCache getInstance() {
		return instance;
	}
	
	public static synchronized void initInstance(Context context) {
		if (instance != null) {
			Log.d(TAG, "Reloading bitmap lru cache");
			// Clearing the old instance sends its unclaimed bitmaps to the pool before the new
			// cache replaces it.
			instance.recycle();
		}
		int percents = context.getResources().getInteger(R.integer.aml_main_bmp_cache_memory_class_percent);
		int size = DeviceMemoryClass.getInstance().getPercentageCacheSize(percents);
		instance = new BitmapLruCache(size);
	}

	public void put(TileUrl tileUrl, Bitmap bitmap, int status) {
		Long id = tileUrl.getTileId();
		// An id that is already present is replaced, and entryRemoved fires for the old entry.
		bitmapCache.put(id, new CachedBitmap(bitmap,status));
	}

	public boolean recycle() {
		clear();
		return false;
	}

	public void remove(TileUrl tileUrl) {
		bitmapCache.remove(tileUrl.getTileId());
	}

}
