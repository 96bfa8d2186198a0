package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;

/**
 * An abstract class describing survey source - a source of the coordinates of
 * the new survey point.
 * 
 */

public abstract class SurveySource {
	/**
	 * The {@link SurveyComm} class describes an interface between the survey
	 * source and {@link SurveyToolFragment}.
	 */
	protected SurveyComm surveyComm;

	/**
	 * Reference to the {@link MapViewBase}.
	 */
	protected MapViewBase mapView;

	/**
	 * Current {@link OperationMode}.
	 */
	protected OperationMode operationMode;

	/**
	 * Edit vertex mode is active.
	 */
	protected boolean editVertexMode;

	/**
	 * Index of vertex being modified.
	 */
	protected Integer editVertexIndex;

	/**
	 * SRID of the processed vector layer.
	 */
	protected int mapSrid;

	/**
	 * Constructor for the {@link SurveySource}. Stores a given arguments in
	 * variables.
	 * 
	 * @param mapView
	 * @param operationMode
	 * @param mapSrid
	 *            SRID of the processed vector layer.
	 */
	public SurveySource(MapViewBase mapView, OperationMode operationMode,
			int mapSrid) {
		// surveyComm stays null here. registerSurveyComm must be called before a subclass reports
		// points; SurveySourceGps calls surveyComm without a null check.
		this.mapView = mapView;
		this.operationMode = operationMode;
		this.mapSrid = mapSrid;
	}

	/**
	 * Pass reference to the {@link SurveyComm} to the survey source.
	 * 
	 * @param surveyComm
	 *            {@link SurveyComm}
	 */
	public void registerSurveyComm(SurveyComm surveyComm) {
		this.surveyComm = surveyComm;
	}

	/**
	 * Pass the index of vertex being modified.
	 * 
	 * @param editVertexIndex
	 *            index of vertex being modified.
	 */
	public void setEditVertexIndex(Integer editVertexIndex) {
		// Null means no vertex is selected. SurveySourceGps refuses edit-mode GPS requests while
		// it is null.
		this.editVertexIndex = editVertexIndex;
	}

	/**
	 * Pass reference to the {@link OperationMode} to the survey source.
	 * 
	 * @param operationMode
	 */
	public void updateOperationMode(OperationMode operationMode) {
		// Only stores the mode. SurveySourceGps reads it when choosing its button layout in
		// addMapButtons, so buttons already added do not change.
		this.operationMode = operationMode;
	}

	/**
	 * Set whether edit vertex mode is active
	 * 
	 * @param editVertexMode
	 */
	public void editVertexMode(boolean editVertexMode) {
		// The base class only stores the flag; SurveySourceGps overrides this to also cancel
		// pending GPS requests.
		this.editVertexMode = editVertexMode;
	}

	/**
	 * Returns whether edit vertex mode is active
	 * 
	 * @return
	 */
	public boolean inEditVertexMode() {
		return editVertexMode;
	}

	/**
	 * Pass SRID of the processed vector layer to the survey source.
	 * 
	 * @param mapSrid
	 */
	public void updateSrid(int mapSrid) {
		// The base class only stores the SRID; SurveySourceGps overrides this to pass it on to its
		// GPS component.
		this.mapSrid = mapSrid;
	}

	/**
	 * Restore state from the bundle after screen rotation.
	 * 
	 * @param inBundle
	 */
	public abstract void onRestoreInstanceState(Bundle inBundle);

	/**
	 * Save state to the bundle before screen rotation.
	 * 
	 * @param outBundle
	 */
	public abstract void onSaveInstanceState(Bundle outBundle);

	/**
	 * Make post-creating operations - register on the buttons events, etc.
	 */
	public abstract void afterStart();

	/**
	 * Add survey source buttons to the toolbar.
	 * 
	 * @param mapToolbox
	 * @param containerView
	 */
	public abstract void addMapButtons(CustomMapToolBase mapToolbox,
			MapViewBaseWithToolbar containerView);

	/**
	 * Returns whether in this survey source the controversial vertices are
	 * selected by tap on the map.
	 * 
	 * @return
	 */
	public abstract boolean selectVertexInTouchMode();

	/**
	 * Returns survey source type.
	 * 
	 * @return
	 */
	public abstract SurveySourceType getSurveyType();

	/**
	 * Updates the state of the buttons.
	 * 
	 * @param countNodes
	 */
	public abstract void refreshButtonsState(int countNodes);

	/**
	 * Touch event
	 * 
	 * @param v
	 * @param event
	 * @return
	 */
	public abstract boolean onTouch(View v, MotionEvent event);

	/**
	 * Clear allocated resources
	 */
	public abstract void recycle();

	/**
	 * Cancel all requests to the source
	 */
	public abstract void cancelRequests();

	/**
	 * Get a resource ID of the icon for this survey source.
	 * 
	 * @return
	 */
	public abstract int getSurveySourceIconRes();

	/**
	 * Draw on the mapView in an overlay.
	 * 
	 * @param canvas
	 *            overlay
	 */
	public abstract void drawOnMapView(Canvas canvas);
}
