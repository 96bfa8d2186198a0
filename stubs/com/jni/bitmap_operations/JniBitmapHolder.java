// Stands in for com.jni.bitmap_operations.JniBitmapHolder, a JNI library (not served by any Maven
// registry) that keeps a bitmap's pixels in native memory. Here the pixels stay in a plain
// android.graphics.Bitmap copy; a holder without one is an "empty" tile.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

import jsqlite.InvalidBitmap;

public class JniBitmapHolder {

	private Bitmap bitmap;

	public JniBitmapHolder() {
	}

	/**
	 * Keeps a copy of the bitmap's pixels; the caller may go on using or recycle its bitmap.
	 */
	public JniBitmapHolder(Bitmap bitmap) {
		this.bitmap = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	public synchronized boolean isEmpty() {
		return bitmap == null;
	}

	/**
	 * Bytes held (0 when empty), the size the tile caches count.
	 */
	public synchronized int getBitmapBytes() {
		return bitmap == null ? 0 : bitmap.getByteCount();
	}

	/**
	 * Copies the held pixels into the target, which must be mutable and of the same size.
	 */
	public synchronized void populateBitmap(Bitmap target) throws InvalidBitmap {
		if (bitmap == null) {
			throw new InvalidBitmap("empty bitmap holder");
		}
		if (target == null || !target.isMutable() || target.getWidth() != bitmap.getWidth()
				|| target.getHeight() != bitmap.getHeight()) {
			throw new InvalidBitmap("target bitmap does not fit the held one");
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		target.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/**
	 * A new mutable bitmap with the held pixels (null when empty); the holder is empty afterwards.
	 */
	public synchronized Bitmap getBitmapAndFree() {
		Bitmap result = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
		freeBitmap();
		return result;
	}

	public synchronized void freeBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	@Override
	public synchronized JniBitmapHolder clone() {
		return new JniBitmapHolder(bitmap);
	}
}
