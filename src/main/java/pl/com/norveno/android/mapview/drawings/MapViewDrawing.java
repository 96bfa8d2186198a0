package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * Something drawn over the map on the map view's canvas.
 */
public interface MapViewDrawing {

	String getTag();

	boolean isEnabled(MapComponent mapComponent);

	void drawOnCanvas(Canvas canvas, MapComponent mapComponent);
}
