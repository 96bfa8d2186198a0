/*
 * Abstract base for manual survey sources driven by map touches and buttons. It holds the map
 * view, the index of a vertex being edited and the SurveyComm channel, and leaves lifecycle,
 * touch, drawing and state saving to subclasses.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.mapview.MapViewBase;

public abstract class BaseManualSurvey {

    protected MapViewBase mapView = null;
    /**
     * Null until setEditVertexIndex assigns a value.
     */
    protected Integer editVertexIndex;
    protected SurveyComm surveyComm;

    public BaseManualSurvey(MapViewBase mapView) {
        this.mapView = mapView;
    }

    public void registerSurveyComm(SurveyComm surveyComm) {
        this.surveyComm = surveyComm;
    }

    public void setEditVertexIndex(Integer index) {
        this.editVertexIndex = index;
    }

    public abstract void afterStart();

    public abstract void onSaveInstanceState(Bundle outBundle);

    public abstract void onRestoreInstanceState(Bundle inState);

    public abstract boolean onTouch(View v, MotionEvent event);

    public abstract void onButtonClick(View v);

    public abstract void drawOnMapView(Canvas canvas);

    public abstract void recycle();

    public abstract void cancelRequest();

    public abstract void setEditVertexMode(boolean state);

}
