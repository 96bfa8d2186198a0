package pl.com.norveno.android.libs.commons;

/**
 * An object holding resources (bitmaps, threads, listeners) that are released by recycle(). After
 * recycle() the object must not be used again.
 */
public interface Recyclable {

	void recycle();

	boolean isRecycled();
}
