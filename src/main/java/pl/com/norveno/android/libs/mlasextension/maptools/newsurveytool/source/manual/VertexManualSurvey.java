/*
 * Lets the user place and drag survey vertices by touching the map. A button click or afterStart
 * picks ADD or MOVE mode. While a mode is set, the map's own gesture detector is switched off so
 * onTouch receives single-pointer events. In ADD mode each press converts the screen point to map
 * coordinates, appends a point and marks the last point as the one being edited, so later moves in
 * the same gesture reposition it. The touch point drives both the crosshair drawn in drawOnMapView
 * and the magnifier preview source, and the mode and magnifier flag are kept across saved instance
 * state.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

public class VertexManualSurvey extends BaseManualSurvey {

	/**
	 * Crosshair stroke width in dp; getCrossPaint converts it to pixels.
	 */
	private static final float currentCrossLineWidth = 1.5f;
	private static final String currentCrossLineColor = "#FFD0C000";
	private Paint currentCrossPaint;
	private static final String VERTEX_SURVEY_MODE = "vertexSurveyMode";
	private static final String VERTEX_SURVEY_MAGNIFIER_IN_TOUCH_POINT = "vertexSurveyMagnifierInTouchPoint";
	/**
	 * Null means no manual mode: the map handles its own gestures and presses do not add points.
	 */
	private SurveySourceManualMode surveySourceManualMode = null;
	private PointF touchPoint = null;
	private boolean magnifierInTouchPoint = false;
	public VertexManualSurvey(MapViewBase mapView) {
		super(mapView);
	}
	
	/**
	 * The mode key is written only when a mode is set, so restoring such a bundle leaves the field
	 * unchanged.
	 */
	public void onSaveInstanceState(Bundle outBundle) {
		if(surveySourceManualMode != null) {
			outBundle.putSerializable(VERTEX_SURVEY_MODE, surveySourceManualMode);
		}
		outBundle.putBoolean(VERTEX_SURVEY_MAGNIFIER_IN_TOUCH_POINT, magnifierInTouchPoint);
	}
	
	/**
	 * Sets the mode field directly; the magnifier is moved to the touch point only if it was there
	 * when the state was saved.
	 */
	public void onRestoreInstanceState(Bundle inState) {
		if(inState.containsKey(VERTEX_SURVEY_MODE)) {
			surveySourceManualMode = (SurveySourceManualMode) inState.getSerializable(VERTEX_SURVEY_MODE);
		}
		if(inState.getBoolean(VERTEX_SURVEY_MAGNIFIER_IN_TOUCH_POINT)) {
			setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.TOUCH_POINT);
		}
	}
	public SurveySourceManualMode getSurveySourceManualMode() {
		return surveySourceManualMode;
	}

	/**
	 * Events with more than one pointer, and unlisted actions, return false so they are left to
	 * other handlers.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getPointerCount() == 1) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				return onPointerDown(event.getX(), event.getY());
			case MotionEvent.ACTION_MOVE:
				return onPointerMove(event.getX(), event.getY());
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				return onPointerUp(event.getX(), event.getY());
			}
		}
		return false;
	}

	
	public enum SurveySourceManualMode {
		ADD, MOVE
	}	

	/**
	 * The view tag must hold the button's drawable resource id as an Integer. A selected button
	 * switches its mode off and an unselected one switches it on. A tag matching neither pair of
	 * drawables is ignored.
	 */
	public void onButtonClick(View v) {
		int imgResource = (Integer)v.getTag();
		if(imgResource == R.drawable.layer_measurement_from_screen_single_point || imgResource == R.drawable.layer_measurement_from_screen_single_point_ext) {
			if(v.isSelected()) {
				setSurveySourceManualMode(null);
			} else {
				setSurveySourceManualMode(SurveySourceManualMode.ADD);
			}
		} else if(imgResource == R.drawable.layer_measurement_from_screen_single_point_edit_ext || imgResource == R.drawable.layer_measurement_from_screen_single_point_edit) {
			if(v.isSelected()) {
				setSurveySourceManualMode(null);
			} else {
				setSurveySourceManualMode(SurveySourceManualMode.MOVE);
			}
		}
	}

	/**
	 * Turning a mode on disables the map's gesture detector so drags reach onTouch instead of
	 * panning the map. Clearing it re-enables the detector and returns the magnifier to the map
	 * centre.
	 */
	private void setSurveySourceManualMode(SurveySourceManualMode mode) {
		if(mode == null) {
			mapView.gestureDetectorSwitch(true);
			this.surveySourceManualMode = null;
			setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.MAP_CENTER);
		} else {
			mapView.gestureDetectorSwitch(false);
			this.surveySourceManualMode = mode;
		}
	}
	
	/**
	 * Built once on first use because it needs display metrics; 1.5 dp on a screen with density 2
	 * gives a 3 px stroke.
	 */
	private Paint getCrossPaint() { 
		if(currentCrossPaint == null) {
			currentCrossPaint = new Paint();
			currentCrossPaint.setColor(Color.parseColor(currentCrossLineColor));
			currentCrossPaint.setStrokeWidth(TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, currentCrossLineWidth, mapView.getResources().getDisplayMetrics() ));
			currentCrossPaint.setStyle(Paint.Style.STROKE);
			currentCrossPaint.setAntiAlias(true);
		}
		
		return currentCrossPaint;
	}
	
	public void drawOnMapView(Canvas canvas) {
		// Nothing is drawn between gestures because onPointerUp clears touchPoint.
		if(touchPoint != null) {
			//rysuj linie krzyza celownika
			canvas.drawLine(0, touchPoint.y, canvas.getWidth() - 1, touchPoint.y, getCrossPaint());
			canvas.drawLine(touchPoint.x, 0, touchPoint.x, canvas.getHeight() - 1, getCrossPaint());			
		}
	}

	public void afterStart() {
		setSurveySourceManualMode(SurveySourceManualMode.ADD);
	}

	public void cancelRequest() {
		setSurveySourceManualMode(null);
	}
	
	public void setEditVertexMode(boolean isOn) {
		setSurveySourceManualMode(null);
	}

	/**
	 * Only ADD mode reacts to a press; in MOVE mode or with no mode the method returns false.
	 */
	private boolean onPointerDown(float x, float y) {
		boolean result = false;
		if(SurveySourceManualMode.ADD.equals(surveySourceManualMode)) {
			setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.TOUCH_POINT);
			// Aims later moves at the newly added last point, so dragging after the press
			// repositions it.
			editVertexIndex = SurveyTool.LAST_POINT_ID;
			this.touchPoint = new PointF(x, y);
			MapPoint newPoint = mapView.getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);
			surveyComm.addNewPoint(new Coordinate(newPoint.x, newPoint.y));
			surveyComm.hapticNotify(HapticFeedback.NotificationEvents.NEW_MEASURE_POINT);
			surveyComm.invalidateMap();
			
			result = true;
		}
		return result;
	}
	
	/**
	 * Consumes every release and clears the crosshair, whatever the mode.
	 */
	private boolean onPointerUp(float x, float y) {
		this.touchPoint = null;
		surveyComm.invalidateMap();
		return true;
	}

	private boolean onPointerMove(float x, float y) {
		boolean result = false;
		// Needs both a vertex to edit and an active mode; the existing point is replaced rather
		// than a new one added.
		if(editVertexIndex != null && surveySourceManualMode != null) {
			setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.TOUCH_POINT);
			this.touchPoint = new PointF(x, y);
			MapPoint modPoint = mapView.getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(x, y);			
			surveyComm.modPoint(editVertexIndex, new Coordinate(modPoint.x, modPoint.y));
			surveyComm.invalidateMap();
			
			result = true;
		}
		return result;
	}
	
	/**
	 * Keeps magnifierInTouchPoint in step with the source so onSaveInstanceState can record it.
	 */
	private void setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource source) {		
		surveyComm.setPreviewSourceOfMagnifier(source);
		magnifierInTouchPoint = MapViewMagnifier.PreviewSource.TOUCH_POINT.equals(source);
	}

	/**
	 * Hands gestures back to the map even if a mode is still set.
	 */
	public void recycle() {
		mapView.gestureDetectorSwitch(true);
	}

}
