/*
 * Draws the localized error text onto the given bitmap. The text is wrapped to the bitmap's width,
 * centered on each line, moved to the vertical middle and then rotated 45 degrees about the
 * bitmap's center.
 */
package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import pl.com.norveno.android.libs.mlas.R;

public class ErrorTileGenerator {

	public static void drawErrorTile(Context context, Bitmap errorBitmap) {
		Canvas canvas = new Canvas(errorBitmap);
		StaticLayout staticLayout;
		String content = context.getString(R.string.error_tile);
		TextPaint textPaint = new TextPaint(Color.DKGRAY);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(18);
		staticLayout = new StaticLayout(content, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		int height = staticLayout.getHeight();
		Matrix matrix = new Matrix();
		// For example, on a bitmap 256 high with a layout 40 high, the text moves down 108 so its
		// middle sits on the center line. The rotation is applied after that move.
		matrix.setTranslate(0, canvas.getHeight()/2 - height/2);
		matrix.postRotate(45, canvas.getWidth()/2, canvas.getHeight()/2);
		// Saving and restoring keeps the custom matrix from applying to anything drawn on the
		// canvas later.
		canvas.save();
		canvas.setMatrix(matrix);
		staticLayout.draw(canvas);
		canvas.restore();
	}

}
