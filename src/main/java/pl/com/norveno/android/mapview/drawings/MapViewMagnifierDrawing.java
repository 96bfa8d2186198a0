/*
 * Draws the magnifier: an optional outline around the magnified area, then a magnified copy of the
 * map buffer. Geometry and flags come from the MapViewMagnifier taken from the map view at
 * construction. drawOnCanvas returns early without drawing data. Otherwise it outlines
 * mapCanvasRect with a thick orange or a dashed grey paint, then asks the map component to draw
 * its buffer using both rectangles.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.views.MagnifierDrawingData;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public class MapViewMagnifierDrawing implements MapViewDrawing, Recyclable {

	static final String TAG = MapViewMagnifierDrawing.class.getSimpleName();
	static final Boolean DEBUG = false;
	private static final int FLASH_RECT_COLOR = Color.parseColor("#FFA040");

	private boolean enabled = false;
	private final Paint magnificationRectPaint;
	private final Paint magnificationFlashRectPaint;
	private MapViewMagnifier mapViewMagnifier = null;
	private boolean recycled = false;
	
	public MapViewMagnifierDrawing(MapView mapView){
		magnificationRectPaint =new Paint();
		magnificationRectPaint.setColor(Color.DKGRAY);
		magnificationRectPaint.setStyle(Style.STROKE);
		// Dashes are 2 px on and 2 px off with phase 1, at half opacity, using the default
		// hairline stroke.
		magnificationRectPaint.setPathEffect(new DashPathEffect(new float[] {2f, 2f}, 1));
		magnificationRectPaint.setAlpha(128);
		magnificationFlashRectPaint =new Paint();
		magnificationFlashRectPaint.setColor(FLASH_RECT_COLOR);
		magnificationFlashRectPaint.setStyle(Style.STROKE);
		// The flash outline is 3 px wide and fully opaque, so it stands out against the dashed
		// outline.
		magnificationFlashRectPaint.setStrokeWidth(3f);
		
		mapViewMagnifier = mapView.getMagnifier();
	}
		
	@Override
	public void drawOnCanvas(Canvas canvas, MapComponent mapComponent) {
		MagnifierDrawingData mvmDrawingdata = mapViewMagnifier.getDrawingData();
		if (mvmDrawingdata == null) return;
		if (mapViewMagnifier.getDrawMagnificationArea()) {
			if (mapViewMagnifier.getDrawFlashRect()) {
				canvas.drawRect(mvmDrawingdata.mapCanvasRect, magnificationFlashRectPaint);
			} else {
				canvas.drawRect(mvmDrawingdata.mapCanvasRect, magnificationRectPaint);
			}
		}
		// The magnified buffer is drawn whether or not the outline is drawn.
		mapComponent.drawMapBufferOnCanvas(canvas, mvmDrawingdata.mapCanvasRect, mvmDrawingdata.magnifierMapRect, null);
	};

	@Override
	public boolean isEnabled(MapComponent mapComponent) {
		// Returns false when the map view supplied no magnifier, and true only while its
		// visibility mode is VISIBLE.
		return (mapViewMagnifier != null
				&& MapViewMagnifier.VisibilityMode.VISIBLE.equals(mapViewMagnifier.getVisibilityMode()));
	}
	
	@Override
	public String getTag() {
		return MapViewMagnifierDrawing.class.getSimpleName();
	}

	@Override
	public boolean isRecycled() {
		return recycled;
	}

	@Override
	public void recycle() {
		synchronized(this) {
			recycled = true;
		}
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
		}
	}
}
