/*
 * Delivers tile-provider events synchronously: sendMessage and sendEmptyMessage both call the
 * subclass's handleMessage on the calling thread, the latter with a null TileUrl. createMessage
 * instead packs a tile URL and tag into an Android Message Bundle under the keys "url" and "tag".
 * What holds the integer event codes.
 */
package pl.com.norveno.android.tileproviders;

import android.os.Bundle;
import android.os.Message;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

public abstract class TileProviderCallbackHandler {

    public void sendMessage(String tag, final int msgWhat, TileUrl tileUrl) {
        handleMessage(tag, msgWhat, tileUrl);
    }

    public void sendEmptyMessage(String tag, int msgWhat) {
        // Handlers must accept a null TileUrl, because every empty message arrives with one.
        handleMessage(tag, msgWhat, null);
    }

    public abstract void handleMessage(String tag, int what, TileUrl tileUrlp);

    public static Message createMessage(TileUrl tileUrl, String tag) {
        Bundle data = new Bundle();
        data.putParcelable("url", tileUrl);
        data.putString("tag", tag);
        Message msg = new Message();
        msg.setData(data);
        // The code is fixed to TILE_UPDATED_IN_DB_CACHE whatever the caller's intent.
        msg.what = What.TILE_UPDATED_IN_DB_CACHE;
        return msg;
    }

    public final class What {
        public static final int LAST_TASK_REMOVED = 1;
        public static final int NEW_TASK_ADDED = 2;
        public static final int TILE_UPDATED_IN_CACHE = 3;
        public static final int TILE_UPDATED_IN_DB_CACHE = 4;
        public static final int TILE_UPDATED_IN_MESSAGE = 5;
    }

}
