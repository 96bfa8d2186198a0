package pl.com.norveno.android.drawing;

import android.graphics.Canvas;

import com.vividsolutions.jts.geom.Geometry;

import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Draws one geometry (or its label text, when given) on a canvas in the view's map perspective.
 */
public interface AMLDrawGeometry {

	void draw(Canvas canvas, MapViewSettings viewSettings, Geometry geometry, String labelText);
}
