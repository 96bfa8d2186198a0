/*
 * Creates identity matrices; each call returns a fresh Matrix, so a caller can transform it
 * without affecting anyone else.
 */
package pl.com.norveno.android.mapview;

import android.graphics.Matrix;

public final class GraphicsUtility {

	private GraphicsUtility() {
	}

	/**
	 * @return a new identity matrix
	 */
	public static Matrix getNeutralMatrix() {
		Matrix matrix = new Matrix();
		matrix.reset();
		return matrix;
	}
}
