/*
 * Option preview that draws one point mark in black onto a bitmap and shows that bitmap. The
 * drawing happens once, in the constructor, so the image never changes afterwards.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.AttributeSet;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.sld.PointSymbolizer;

public class PointSymbolOptionPreview extends OptionPreviewView {
	
	private PointSymbolizer previewSymbolizer;
	private final PointSymbolizer.Marks mark;
	
	public PointSymbolOptionPreview(Context context,
			AttributeSet attrs, PointSymbolizer.Marks mark) {
		super(context, attrs);
		this.mark = mark;
		prepareView();
	}
	
	public PointSymbolOptionPreview(Context context, PointSymbolizer.Marks mark) {
		super(context);
		this.mark = mark;
		prepareView();
	}
	
	public PointSymbolizer.Marks getMark() {
		return mark;
	}
	
	/**
	 * Draws on a square bitmap of the drawable size, with the point centred and sized to 90% of
	 * that side; for example, 48 gives 43.
	 */
	private void prepareView() {
		
		int size = getCanvasSize();
		// Name and position are left empty; the position is supplied at draw time instead.
		previewSymbolizer = new PointSymbolizer("", 0f ,0f);
		previewSymbolizer.setPointStyle(mark);
		previewSymbolizer.setPointSize((int)(size*0.9), null);
		previewSymbolizer.setPointColor(Color.BLACK);
		
		Bitmap symbol = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(symbol);
		DrawGeometry.drawPointOnCanvas(canvas, new PointF(size/2, size/2), previewSymbolizer);
    	
    	setImageBitmap(symbol);
	}
}
