/*
 * Bundles a canvas, its pixel size and a map extent with a matrix, built once in the constructor,
 * that maps map coordinates to canvas pixels.
 */
package pl.com.norveno.android.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

public final class AMLDrawContext {
	public final Canvas canvas;
	public final int canvasWidth;
	public final int canvasHeight;
	public final MapExtent mapExtent;

	private final Matrix transformationMatrix;

	public AMLDrawContext(Canvas canvas, int canvasWidth, int canvasHeight, MapExtent mapExtent) {
		this.canvas = canvas;
		this.canvasWidth = canvasWidth;
		this.canvasHeight = canvasHeight;
		this.mapExtent = new MapExtent(mapExtent);

		transformationMatrix = prepareTransformMatrix();
	}

	public Matrix getTransformMatrix() {
		return transformationMatrix;
	}

	private Matrix prepareTransformMatrix() {
		Matrix m = new Matrix();
		// CENTER scales both axes alike and centres the extent; y is then flipped and shifted by
		// the height, because map y grows upwards: with height 100, y 20 ends at 100 - 20 = 80.
		m.setRectToRect(getMapRect(), getScreenRect(), Matrix.ScaleToFit.CENTER);
		m.postScale(1.0f, -1.0f);
		m.postTranslate(0, canvasHeight);
		return m;
	}

	private RectF getMapRect() {
		return new RectF((float) mapExtent.getMinX(), (float) mapExtent.getMinY(), (float) mapExtent.getMaxX(), (float) mapExtent.getMaxY());
	}

	private RectF getScreenRect() {
		return new RectF(0, 0, canvasWidth, canvasHeight);
	}
}
