/*
 * Option preview that renders a polygon fill mark, black with a fixed stroke width, onto a bitmap
 * once in the constructor.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import pl.com.norveno.android.sld.BitmapFillFactory;
import pl.com.norveno.android.sld.PolygonFillDataSet;
import pl.com.norveno.android.sld.ShapeSymbols;

public class PolygonFillMarkPreview extends OptionPreviewView {
	
	private static final int DEFAULT_STROKE_WIDTH = 4;
	private final ShapeSymbols shape;
	
	public PolygonFillMarkPreview(Context context,
			AttributeSet attrs, ShapeSymbols shape) {
		super(context, attrs);
		this.shape = shape;
		prepareView();
	}
	
	public PolygonFillMarkPreview(Context context, ShapeSymbols shape) {
		super(context);
		this.shape = shape;
		prepareView();
	}
	
	/**
	 * The bitmap has the drawable size on each side, and BitmapFillFactory draws the configured
	 * mark onto its canvas.
	 */
	private void prepareView() {
		
		int size = getCanvasSize();
		
		PolygonFillDataSet polygonFillDataSet = new PolygonFillDataSet();
		polygonFillDataSet.setBitmapFillColor(Color.BLACK);
		polygonFillDataSet.setMarkStrokeColor(Color.BLACK);
		polygonFillDataSet.setMarkStrokeWidth(DEFAULT_STROKE_WIDTH);
		// The mark type is passed as the shape's string form.
		polygonFillDataSet.setMarkType(shape.toString());
		
		Bitmap symbol = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(symbol);
		BitmapFillFactory.drawMarkOnCanvas(polygonFillDataSet, canvas);
    	
    	setImageBitmap(symbol);
	}
}
