/*
 * Holds an ordered list of map overlays, with each method synchronized on the container so drawing
 * and list changes from different threads don't interleave. New drawings go in at index 0, so
 * drawOnTop paints the newest first and skips any not enabled for the given map component.
 */
package pl.com.norveno.android.mapview.drawings;

import android.graphics.Canvas;
import android.util.Log;

import java.util.ArrayList;

import pl.com.norveno.android.mapview.MapComponent;

public class MapViewDrawingContainer {
    private ArrayList<MapViewDrawing> drawings = new ArrayList<MapViewDrawing>();


    public synchronized void addOnTopDrawing(MapViewDrawing drawing) {
        drawings.add(0, drawing);
    }

    public synchronized void clearAllDrawings() {
        drawings.clear();
    }


    public synchronized void drawOnTop(Canvas canvas, MapComponent mapComponent) {
        for (MapViewDrawing drawing : drawings) {
            if (drawing.isEnabled(mapComponent)) {
                drawing.drawOnCanvas(canvas, mapComponent);
            }
        }
    }

    /**
     * Matches the exact runtime class, not subclasses, and returns the first hit, which is the
     * most recently added, or null; each drawing checked is logged with its enabled state.
     */
    public synchronized MapViewDrawing getDrawing(Class<?> drawingClass, MapComponent mapComponent) {
        for (MapViewDrawing drawing : drawings) {

            Log.i("MapDrawing","Drawing "+ drawing.getTag()+", enabled: "+ drawing.isEnabled(mapComponent));

            if (drawing.getClass() == drawingClass) {
                return drawing;
            }
        }
        return null;
    }

    public synchronized boolean removeOnTopDrawing(MapViewDrawing drawing) {
        return drawings.remove(drawing);
    }
}
