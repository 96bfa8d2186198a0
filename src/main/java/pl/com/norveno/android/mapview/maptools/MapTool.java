package pl.com.norveno.android.mapview.maptools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;

import pl.com.norveno.android.libs.commons.Recyclable;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * A tool executed once on a map component (READY, EXECUTING, FINISHED).
 */
public interface MapTool extends Recyclable {

	interface OnStatusChangeListener {
		void onStatusChange(MapTool tool);
	}

	void attachMapView(MapViewBase mapView);

	void execute(MapComponent mapComponent);

	void finish();

	MapToolStatus getStatus();

	void setOnStatusChangeListener(OnStatusChangeListener statusChangeListener);

	/** Draws the tool (or the map as the tool transforms it) on the map view. */
	void drawOnMapView(Canvas canvas, Paint bitmapPaint);

	/** Whether a navigation tool of the given type may run while this tool executes. */
	boolean isNavigationToolAllowed(MapToolType navigationToolType);

	void onSaveInstanceState(Bundle outState);

	boolean isRecycled();

	void recycle();
}
