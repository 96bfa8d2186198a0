/*
 * Queues vector tile writes onto a single background thread so that the caller never waits for the
 * database. The pool holds at most 40 waiting tasks; when it is full, the oldest waiting task is
 * dropped to make room, so under heavy load some tiles are never cached. Each task first checks
 * the vector cache and writes only a tile that is not already stored, either a bitmap copy or an
 * empty-tile marker.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import android.util.Log;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

public class VectorCacheWorker {

    private static final String TAG = VectorCacheWorker.class.getSimpleName();

    /**
     * One worker thread means queued writes run one at a time in arrival order.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(1,1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>(40), new ThreadPoolExecutor.DiscardOldestPolicy());

    static final private boolean DEBUG = false;

    /**
     * The holder is used later on the worker thread; this method does not copy it.
     */
    public static synchronized void saveToDatabase(int layerId, TileUrl url, JniBitmapHolder holder) {
        if (DEBUG) {
            Log.i(TAG, "adding " + url);
        }
        executor.execute(new SaveToDatabaseTask(layerId, url, holder));
    }

    public static synchronized void saveEmptyTileToDatabase(int layerId, TileUrl url) {
        executor.execute(new SaveEmptyToDatabaseTask(layerId, url));
    }

    private static class SaveToDatabaseTask implements Runnable {

        private final int layerId;
        private final TileUrl tileUrl;
        private final JniBitmapHolder holder;

        public SaveToDatabaseTask(int layerId, TileUrl url, JniBitmapHolder holder) {
            this.layerId = layerId;
            this.tileUrl = url;
            this.holder = holder;
        }

        @Override
        public void run() {
            // Checking inside the task, not at submission, avoids a second write when the same
            // tile was queued twice before the first write ran.
            if (!VectorDatabaseCache.getInstance().isTileInDB(tileUrl, layerId)) {
                //make a copy of holder so it won't be reused
                JniBitmapHolder dup = this.holder.clone();
                // A failed clone skips storing the tile without any error.
                if(dup != null) {
                    try {
                        if (DEBUG) {
                            Log.i(TAG, "storing holder - " + tileUrl);
                        }
                        VectorDatabaseCache.getInstance().addHolderToDB(tileUrl, layerId, dup);
                    } finally {
                        // Frees only the copy, even when the insert throws; the caller's holder is
                        // left untouched.
                        dup.freeBitmap();
                    }
                }
            } else {
                if (DEBUG) {
                    Log.i(TAG, "not adding vector tile " + tileUrl + "because it is already present in the DB");
                }
            }
        }
    }

    private static class SaveEmptyToDatabaseTask implements Runnable {

        private final int layerId;
        private final TileUrl tileUrl;

        public SaveEmptyToDatabaseTask(int layerId, TileUrl url) {
            this.layerId = layerId;
            this.tileUrl = url;
        }

        @Override
        public void run() {
            // An existing row, even one holding a real image, is never replaced by an empty
            // marker.
            if (!VectorDatabaseCache.getInstance().isTileInDB(tileUrl, layerId)) {
                if (DEBUG) {
                    Log.i(TAG, "adding empty tile - " + tileUrl);
                }
                VectorDatabaseCache.getInstance().addEmptyTileToDB(tileUrl, layerId);
            }
        }
    }
}
