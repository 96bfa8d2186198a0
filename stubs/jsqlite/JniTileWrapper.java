// Stands in for jsqlite.JniTileWrapper of the vendor's SpatiaLite JNI wrapper: one cached tile and its id.
package jsqlite;

import com.jni.bitmap_operations.JniBitmapHolder;

public class JniTileWrapper {
	private final long tileId;
	private final JniBitmapHolder holder;

	public JniTileWrapper(long tileId, JniBitmapHolder holder) {
		this.tileId = tileId;
		this.holder = holder;
	}

	public long getTileId() {
		return tileId;
	}

	public JniBitmapHolder getHolder() {
		return holder;
	}
}
