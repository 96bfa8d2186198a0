/*
 * A single, process-wide pool of reusable ARGB_8888 bitmaps held through soft references, so the
 * garbage collector can reclaim idle ones. initInstance must run before getInstance, which
 * otherwise throws. There are two lists: one for 256 x 256 bitmaps and one for meta-tile-size
 * squares, and other sizes are never kept. pullOrCreateBitmap takes a matching mutable bitmap or
 * creates a new one and always returns it cleared to transparent. pushBitmap puts a bitmap back
 * once the caller is done with it. Each list is guarded by synchronizing on the list itself.
 */
package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapViewSettings;

public class TemporaryBitmapPool implements Recyclable {
    /**
     * initInstance replaces any earlier instance without recycling it.
     */
    private static TemporaryBitmapPool instance = null;
    /**
     * Reported by isRecycled; set once by recycle and never cleared.
     */
    private boolean recycled = false;

    private final List<SoftReference<Bitmap>> reusableRegularTiles = new LinkedList<>();
    private final List<SoftReference<Bitmap>> reusableMetaTiles = new LinkedList<>();

    private TemporaryBitmapPool() {
    }

    public static void initInstance() {
        instance = new TemporaryBitmapPool();
    }

    public static TemporaryBitmapPool getInstance() {
        if (instance == null) {
            throw new IllegalStateException("TemporaryBitmapPool is not initialized");
        }

        return instance;
    }

    @Override
    public boolean isRecycled() {
        return this.recycled;
    }

    @Override
    public void recycle() {
        this.recycled = true;

        // Frees every bitmap still reachable and empties both lists; entries whose references were
        // cleared are just removed.
        synchronized (reusableRegularTiles) {
            Iterator<SoftReference<Bitmap>> iterator = reusableRegularTiles.iterator();

            while (iterator.hasNext()) {
                Bitmap item = iterator.next().get();
                if (item != null) {
                    item.recycle();
                }

                iterator.remove();
            }
        }

        synchronized (reusableMetaTiles) {
            Iterator<SoftReference<Bitmap>> iterator = reusableMetaTiles.iterator();

            while (iterator.hasNext()) {
                Bitmap item = iterator.next().get();
                if (item != null) {
                    item.recycle();
                }

                iterator.remove();
            }
        }
    }

    public Bitmap pullOrCreateBitmap(int width, int height) {
        Bitmap bmp = null;

        // The 256 case is checked first, so if the meta-tile size were also 256 those bitmaps
        // would share the regular list.
        if (width == 256 && height == 256) {
            synchronized (reusableRegularTiles) {
                if (!reusableRegularTiles.isEmpty()) {
                    Iterator<SoftReference<Bitmap>> iterator = reusableRegularTiles.iterator();

                    while (iterator.hasNext()) {
                        // Cleared or immutable entries are dropped while scanning, so stale
                        // references do not pile up.
                        Bitmap item = iterator.next().get();

                        if (item != null && item.isMutable()) {
                            if (item.getWidth() == width && item.getHeight() == height) {
                                bmp = item;
                                iterator.remove();

                                break;
                            }
                        } else {
                            iterator.remove();
                        }
                    }
                }
            }
        } else if (width == MapViewSettings.getMetaTileSize() && height == MapViewSettings.getMetaTileSize()) {
            synchronized (reusableMetaTiles) {
                if (!reusableMetaTiles.isEmpty()) {
                    Iterator<SoftReference<Bitmap>> iterator = reusableMetaTiles.iterator();

                    while (iterator.hasNext()) {
                        Bitmap item = iterator.next().get();

                        if (item != null && item.isMutable()) {
                            if (item.getWidth() == width && item.getHeight() == height) {
                                bmp = item;
                                iterator.remove();

                                break;
                            }
                        } else {
                            iterator.remove();
                        }
                    }
                }
            }
        }

        // Used when the size has no pool or no usable bitmap was found.
        if (bmp == null) {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // A reused bitmap still holds its previous pixels, so every returned bitmap is cleared
        // here.
        bmp.setHasAlpha(true);
        bmp.eraseColor(Color.TRANSPARENT);

        return bmp;
    }

    /**
     * Bitmaps of other sizes are neither kept nor freed here. Duplicates are not checked, so each
     * bitmap should be pushed once, after its last use; a double push could hand it to two
     * callers.
     */
    public void pushBitmap(Bitmap bmp) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        if (width == 256 && height == 256) {
            synchronized (reusableRegularTiles) {
                reusableRegularTiles.add(new SoftReference<>(bmp));
            }
        } else if (width == MapViewSettings.getMetaTileSize() && height == MapViewSettings.getMetaTileSize()) {
            synchronized (reusableMetaTiles) {
                reusableMetaTiles.add(new SoftReference<>(bmp));
            }
        }
    }
}
