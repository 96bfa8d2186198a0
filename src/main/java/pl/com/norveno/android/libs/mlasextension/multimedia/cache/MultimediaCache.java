/*
 * Keeps bitmap thumbnails on disk with DiskLruCache, one entry per key, in a thumbnails folder
 * under the app's multimedia directory. Every method that uses mDiskCache runs inside
 * synchronized(sync), so reinitCache can close and reopen the cache while no other call is using
 * it. If opening fails at construction, mDiskCache stays null and put, getBitmap, containsKey,
 * removeItem and clearCache do nothing and return null or false. Bitmaps are stored as JPEG at
 * quality 50, so a read-back thumbnail is a lossy copy.
 */
package pl.com.norveno.android.libs.mlasextension.multimedia.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MultimediaCache {

	private static final String TAG = MultimediaCache.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * DiskLruCache discards existing entries when the version passed to open differs from the one
	 * recorded in its journal.
	 */
	private static final int APP_VERSION = 1;
	/**
	 * One value per entry, read and written at index 0.
	 */
	private static final int VALUE_COUNT = 1;

	private DiskLruCache mDiskCache;
	private File mCacheDir;
	private Object sync = new Object();
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
	private int mCompressQuality = 50;

	public MultimediaCache(Context context, int maxSize) {
		openDiskLruCache(context, maxSize);
	}

	public void reinitCache(Context context, int maxSize) {
		synchronized (sync) {
			if (mDiskCache != null) {
				{
					try {
						mDiskCache.close();
						// Nulled only after close succeeds; openDiskLruCache then replaces it if
						// opening works.
						mDiskCache = null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			openDiskLruCache(context, maxSize);
		}
	}

	private void openDiskLruCache(Context context, int maxSize) {
		try {
			File cacheDir = getDiskCacheDir(context);
			// Kept so getCacheFolder still returns a path when open fails.
			mCacheDir = cacheDir;

			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}

			// maxSize is in bytes; MultimediaStorage passes megabytes times 1024 * 1024.
			mDiskCache = DiskLruCache.open(cacheDir, APP_VERSION, VALUE_COUNT, maxSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException,
			FileNotFoundException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(editor.newOutputStream(0), 4096);
			// compress returns false if the bitmap could not be written, and put then aborts the
			// edit.
			return bitmap.compress(mCompressFormat, mCompressQuality, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	private File getDiskCacheDir(Context context) {
		File multimediaDir = new File(AppProperties.getInstance().getBaseFilePath(),
				context.getString(R.string.multimedia_dir));
		return new File(multimediaDir, context.getString(R.string.thumbnails_dir));
	}

	public void put(String key, Bitmap data) {
		synchronized (sync) {
			DiskLruCache.Editor editor = null;
			try {

				if (mDiskCache == null) {
					return;
				}
				// edit returns null while the entry is already being edited, in which case the
				// write is skipped.
				editor = mDiskCache.edit(key);
				if (editor == null) {
					return;
				}

				if (writeBitmapToFile(data, editor)) {
					mDiskCache.flush();
					editor.commit();
				} else {
					editor.abort();
				}
			} catch (IOException e) {
				try {
					if (editor != null) {
						editor.abort();
					}
				} catch (IOException ignored) {
				}
			} finally {// We have to recycle Bitmap for caching images.
				// The passed bitmap is recycled on every path, early returns included, so callers
				// must not use it after put.
				if(data != null){
					data.recycle();
				}
			}
		}
	}

	public Bitmap getBitmap(String key) {
		synchronized (sync) {
			Bitmap bitmap = null;
			InputStream in = null;
			BufferedInputStream buffIn = null;
			DiskLruCache.Snapshot snapshot = null;

			try {
				if (mDiskCache == null) {
					return null;
				}
				// get returns null for an absent entry or one not yet committed.
				snapshot = mDiskCache.get(key);

				if (snapshot == null) {
					return null;
				}

				in = snapshot.getInputStream(0);
				if (in != null) {
					buffIn = new BufferedInputStream(in, 4096);
					bitmap = BitmapFactory.decodeStream(buffIn);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (buffIn != null) {
						buffIn.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (snapshot != null) {
					// The snapshot holds the entry's file open; it is closed only after decoding.
					snapshot.close();
				}
			}

			return bitmap;
		}
	}

	public boolean containsKey(String key) {
		synchronized (sync) {

			boolean contained = false;
			if (mDiskCache == null) {
				return contained;
			}
			DiskLruCache.Snapshot snapshot = null;
			try {
				snapshot = mDiskCache.get(key);
				// Presence is tested by opening and at once closing a snapshot.
				contained = snapshot != null;
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				if (snapshot != null)
					snapshot.close();
			}

			return contained;
		}
	}

	public void removeItem(String key) {
		synchronized (sync) {
			if (mDiskCache == null) {
				return;
			}
			try {
				mDiskCache.remove(key);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void clearCache() {
		synchronized (sync) {
			if (mDiskCache == null) {
				return;
			}
			try {
				// delete closes the cache and removes every file in its directory; mDiskCache
				// keeps its reference.
				mDiskCache.delete();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public File getCacheFolder() {
		return mDiskCache != null ? mDiskCache.getDirectory() : mCacheDir;
	}
}
