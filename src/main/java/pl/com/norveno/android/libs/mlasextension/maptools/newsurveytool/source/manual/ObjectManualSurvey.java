/*
 * Lets the user move, resize or rotate a shape on the map by dragging handles, with
 * SurveyManualEditGui doing the hit tests, geometry changes and its own state. A press picks the
 * drag type from the handle under the finger, each move applies that type, and release clears it.
 * The drag type and the GUI state are saved and restored together. The button, drawing, start,
 * cancel and vertex-edit hooks do nothing here.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.vividsolutions.jts.geom.Polygon;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyManualEditGui;
import pl.com.norveno.android.mapview.MapViewBase;

public class ObjectManualSurvey extends BaseManualSurvey {

    private static final String OBJECT_SURVEY_MODE = "objectSurveyMode";

    /**
     * Handle grabbed by the current press; null when no drag is active, and then moves are not
     * handled.
     */
    private ObjectModeDragType dragType;
    private SurveyManualEditGui editGui;

    public ObjectManualSurvey(MapViewBase mapView, Polygon geometryExtent) {
        super(mapView);
        editGui = new SurveyManualEditGui(mapView, geometryExtent);
    }

    public void updateShapeProperties(GeometryShape shapeType, Double geometrySize) {
        editGui.updateShapeProperties(shapeType, geometrySize, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        if (dragType != null) {
            outBundle.putSerializable(OBJECT_SURVEY_MODE, dragType);
        }
        // The edit GUI writes into the same bundle, so its keys must not clash with
        // OBJECT_SURVEY_MODE.
        editGui.onSaveInstanceState(outBundle);
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        if (inState.containsKey(OBJECT_SURVEY_MODE)) {
            dragType = (ObjectModeDragType) inState.getSerializable(OBJECT_SURVEY_MODE);
        }
        editGui.onRestoreInstanceState(inState);
    }

    /**
     * The edit GUI needs the same channel, so registration is passed on to it.
     */
    @Override
    public void registerSurveyComm(SurveyComm surveyComm) {
        super.registerSurveyComm(surveyComm);
        editGui.registerSurveyComm(surveyComm);
    }

    /**
     * Events with two or more pointers return false and leave the drag state unchanged.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = false;
        //support only single pointer for now
        if (event.getPointerCount() == 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    handled = onPointerDown(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    handled = onPointerUp(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    handled = onPointerMove(event.getX(), event.getY());
                    break;
            }
        }

        return handled;
    }

    @Override
    public void onButtonClick(View v) {

    }

    @Override
    public void drawOnMapView(Canvas canvas) {

    }

    @Override
    public void afterStart() {

    }

    @Override
    public void cancelRequest() {

    }

    @Override
    public void setEditVertexMode(boolean state) {

    }

    /**
     * Hit tests run in the order resize, move, rotate, so a touch over overlapping handles takes
     * the first match; a miss clears the drag and returns false.
     */
    private boolean onPointerDown(float touchX, float touchY) {
        boolean handled = true;
        if (editGui.isResizePoint(touchX, touchY)) {
            dragType = ObjectModeDragType.RESIZE;
        } else if (editGui.isMovePoint(touchX, touchY)) {
            dragType = ObjectModeDragType.MOVE;
        } else if (editGui.isRotatePoint(touchX, touchY)) {
            dragType = ObjectModeDragType.ROTATE;
        } else {
            dragType = null;
            handled = false;
        }
        return handled;
    }

    /**
     * Any release ends the drag, clears the GUI touch point and is reported handled.
     */
    private boolean onPointerUp(float touchX, float touchY) {
        dragType = null;
        editGui.clearTouchPoint();
        return true;
    }

    /**
     * Only moves during a drag are handled; each passes the raw screen position to the matching
     * edit GUI operation.
     */
    private boolean onPointerMove(float touchX, float touchY) {
        boolean handled = false;
        if (dragType != null) {
            switch (dragType) {
                case MOVE:
                    editGui.move(touchX, touchY);
                    break;
                case RESIZE:
                    editGui.resize(touchX, touchY);
                    break;
                case ROTATE:
                    editGui.rotate(touchX, touchY);
                    break;
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Cleanup is delegated to the edit GUI.
     */
    @Override public void recycle() {
        editGui.recycle();
    }
}
