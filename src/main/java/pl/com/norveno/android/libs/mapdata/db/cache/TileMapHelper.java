/*
 * Turns the native tile wrappers into a map from tile to bitmap holder; a null array gives null,
 * and a repeated tile id keeps the last holder.
 */
package pl.com.norveno.android.libs.mapdata.db.cache;

import com.jni.bitmap_operations.JniBitmapHolder;

import java.util.HashMap;
import java.util.Map;

import jsqlite.JniTileWrapper;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

public class TileMapHelper {

    public static Map<TileUrl, JniBitmapHolder> getTileMapFromArray(JniTileWrapper[] array ) {
        if (array == null) {
            return null;
        }
        Map<TileUrl, JniBitmapHolder> map = new HashMap<TileUrl, JniBitmapHolder>(array.length);
        for(JniTileWrapper item : array) {
            map.put(TileUrl.getFromId(item.getTileId()), item.getHolder());
        }
        return map;
    }
}
