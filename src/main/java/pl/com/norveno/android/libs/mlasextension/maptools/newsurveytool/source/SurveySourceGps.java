/*
 * Creates survey points from GPS fixes supplied by SurveyGpsComponent and passes them to
 * SurveyComm as new vertices or as replacements for the vertex being edited. It owns one toolbar
 * button, and its layout depends on edit-vertex mode and operation mode. onClick uses the drawable
 * id stored in the view's tag to tell a single, averaged or continuous request apart. While the
 * button is selected a request is pending, and tapping it again cancels the request or, when
 * averaging, asks whether to finish. The component reports back through onNewPoint,
 * averagedPointsUpdate and onGpsStateChange, and the averaging dialog reports through
 * onAveragingGpsDialogResult. addMapButtons must run before state is saved, restored or refreshed,
 * since those methods use the button without a null check.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps.SurveyGpsComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.rangefinder.SurveyToolState;

public class SurveySourceGps extends SurveySource implements View.OnClickListener,
		SurveyGpsComponent.SurveyGpsComponentListener, AverageGpsPointsDialog.AveragingGpsFeedback {
	/**
	 * The key used to save the state of the button
	 * {@link #addMeasurePointButton} in {@link Bundle}.
	 */
	private final static String SURVEY_GPS_BTN_STATE_KEY = "surveyGpsBtnStateKey";

	/**
	 * The key used to save the state of the panel
	 * {@link #averagedPointsPanel} in {@link Bundle}.
	 */
	private final static String SURVEY_GPS_AVERAGING_PANEL_KEY = "surveyGpsAveragingPanelKey";

	/**
	 * Instance of the {@link SurveyGpsComponent}.
	 */
	private SurveyGpsComponent surveyGpsComponent;

	/**
	 * Button for creating GPS points.
	 */
	private MultiImageButton addMeasurePointButton;

	/**
	 * Panel that prints information about the process of averaging points.
	 */
	private OnScreenInfoPanel averagedPointsPanel;

	/**
	 * The superior class {@link SurveySource} defines a set of the actions that
	 * every source should perform. This source creates point of the measurement
	 * based on the GPS data stream from external GPS receiver, the GPS receiver
	 * internal or the position of the map center. Initializes
	 * {@link #surveyGpsComponent}.
	 * 
	 * @param mapView
	 *            reference to the map view
	 * @param operationMode
	 *            current {@link OperationMode}
	 * @param mapSrid
	 *            {@link MapLayer}'s SRID
	 */
	public SurveySourceGps(MapViewBase mapView, OperationMode operationMode,
			int mapSrid) {
		super(mapView, operationMode, mapSrid);
		// The component receives this object as its listener and the layer SRID for the
		// coordinates it returns.
		surveyGpsComponent = new SurveyGpsComponent(this, mapSrid);
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		outBundle.putParcelable(SURVEY_GPS_BTN_STATE_KEY,
				addMeasurePointButton.getButtonState());

		// Panel text is saved only while averaging is shown, so on restore the key's presence
		// tells whether to rebuild the panel.
		if (averagedPointsPanel != null) {
			outBundle.putString(SURVEY_GPS_AVERAGING_PANEL_KEY,
					averagedPointsPanel.getTextToDraw());
		}

		surveyGpsComponent.onSaveInstanceState(outBundle);
	}

	@Override
	public void onRestoreInstanceState(Bundle inBundle) {
		MultiImageButton.MultiImageButtonState buttonState = (MultiImageButton.MultiImageButtonState) inBundle
				.getParcelable(SURVEY_GPS_BTN_STATE_KEY);
		addMeasurePointButton.setButtonState(buttonState);

		if (inBundle.containsKey(SURVEY_GPS_AVERAGING_PANEL_KEY)) {
			initAveragedPointsPanel(inBundle.getString(SURVEY_GPS_AVERAGING_PANEL_KEY));
		}

		surveyGpsComponent.onRestoreInstanceState(inBundle);
	}

	@Override
	public void registerSurveyComm(SurveyComm surveyComm) {
		super.registerSurveyComm(surveyComm);
		// For this source the magnifier previews the map centre rather than a touch point.
		surveyComm
				.setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.MAP_CENTER);
	}

	@Override
	public SurveySourceType getSurveyType() {

		return SurveySourceType.GPS;
	}

	@Override
	public int getSurveySourceIconRes() {
		return R.drawable.layer_measurement_gps_method_ext;
	}

	@Override
	public void addMapButtons(CustomMapToolBase mapToolbox,
			MapViewBaseWithToolbar containerView) {
		addMeasurePointButton = mapToolbox.addMultiImageButtonToMapToolbar(
				containerView, getMeasurePointButtonDefinition(), this, null);
		// The argument is not used here; the button's enabled state depends only on whether
		// location is available.
		refreshButtonsState(0);
	}

	private int getMeasurePointButtonDefinition() {
		// Edit-vertex mode takes priority over operation mode. Outside edit mode, MEASURE_POINT
		// gets the point layout and every other mode gets the general layout.
		if (editVertexMode) {
			return R.layout.button_survey_gps_edit;
		} else {
			return OperationMode.MEASURE_POINT.equals(operationMode) ? R.layout.button_survey_gps_point
					: R.layout.button_survey_gps;
		}
	}

	@Override
	public void setEditVertexIndex(Integer editVertexIndex) {
		super.setEditVertexIndex(editVertexIndex);
		// Whenever the target vertex changes, any pending GPS request is cancelled, the button
		// deselected and the averaging panel removed.
		stopWaitingForGpsPacket();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void drawOnMapView(Canvas canvas) {
		// PASS
	}

	@Override
	public void refreshButtonsState(int countNodes) {
		addMeasurePointButton.setEnabled(surveyGpsComponent
				.isLocalizationEnabled());
	}

	@Override
	public void recycle() {
		surveyGpsComponent.recycle();
		dismissAveragedPointsPanel();
	}

	@Override
	public void afterStart() {
		// PASS
	}

	private boolean isCoordinateSelectedInEditMode() {
		boolean nodeIsSelected = true;
		// This is true only when edit mode is on and no vertex index is set. In that case a toast
		// is shown and the caller skips the request.
		if (editVertexMode && (!editVertexMode || editVertexIndex == null)) {
			Toast.makeText(mapView.getContext(),
					R.string.gps_measurment_edit_vertex_not_selected,
					Toast.LENGTH_SHORT).show();
			nodeIsSelected = false;
		}
		return nodeIsSelected;
	}

	@Override
	public void onClick(View v) {
		// The button layouts put a drawable resource id in the view tag. Each branch below
		// compares it with one of five ids: three for create mode and two for edit mode.
		final int resId = (Integer) v.getTag();
		if (resId == R.drawable.layer_measurement_gps_single_point_ext) {
			if (v.isSelected()) {
				stopWaitingForGpsPacket();
			} else {
				surveyGpsComponent.requestSinglePoint();
				v.setSelected(true);
			}
		} else if (resId == R.drawable.layer_measurement_gps_averaged_point_ext) {
			if (v.isSelected()) {
				// A second tap during averaging offers to finish, but only once the component has
				// enough samples. With fewer samples the request is simply cancelled.
				if (surveyGpsComponent.enoughPointsToAverage()) {
					askForAveraging();
				} else {
					stopWaitingForGpsPacket();
				}
			} else {
				surveyGpsComponent.requestAveragedPoint();
				v.setSelected(true);
			}
		} else if (resId == R.drawable.layer_measurement_gps_continuous_points_ext) {
			if (v.isSelected()) {
				stopWaitingForGpsPacket();
			} else {
				surveyGpsComponent.requestContinuousPoints();
				v.setSelected(true);
			}
		} else if (resId == R.drawable.layer_measurement_gps_single_point_edit_ext) {
			if (v.isSelected()) {
				stopWaitingForGpsPacket();
			} else if (isCoordinateSelectedInEditMode()) {
				surveyGpsComponent.requestSinglePoint();
				v.setSelected(true);
			}
		} else if (resId == R.drawable.layer_measurement_gps_averaged_point_edit_ext) {
			if (v.isSelected()) {
				if (surveyGpsComponent.enoughPointsToAverage()) {
					askForAveraging();
				} else {
					stopWaitingForGpsPacket();
				}
			} else if (isCoordinateSelectedInEditMode()) {
				surveyGpsComponent.requestAveragedPoint();
				v.setSelected(true);
			}
		}
	}

	@Override
	public void updateSrid(int mapSrid) {
		super.updateSrid(mapSrid);
		// The SRID is also passed to the component so later coordinates come back in the new
		// layer's system.
		surveyGpsComponent.updateReturnSrid(mapSrid);
	}

	@Override
	public boolean selectVertexInTouchMode() {
		return false;
	}

	/**
	 * Ask the user whether he want to stop gathering points and whether to
	 * create vertex at that position.
	 */
	public void askForAveraging() {
		if (addMeasurePointButton != null) {
			// Averaging is paused while the dialog is open. The choice made there arrives in
			// onAveragingGpsDialogResult, which resumes, accepts or cancels.
			addMeasurePointButton.setSelected(false);
		}
		surveyGpsComponent.pauseAveraging();

		AverageGpsPointsDialog dialog = new AverageGpsPointsDialog();
		mapView.getFragmentManager()
				.beginTransaction()
				.add(dialog, AverageGpsPointsDialog.class.getSimpleName())
				.commit();
	}

	@Override
	public void editVertexMode(boolean editVertexMode) {
		super.editVertexMode(editVertexMode);
		stopWaitingForGpsPacket();
	}

	/**
	 * Initialize the panel for displaying the results of averaging.
	 * 
	 * @param panelText
	 */
	private void initAveragedPointsPanel(String panelText) {
		// The panel is created only once and reused. Empty or null text leaves the current text as
		// it is, which lets updateAveragedPointsPanel call this just to make sure the panel
		// exists.
		if (averagedPointsPanel == null) {
			averagedPointsPanel = mapView.getPanelsContainer().newPanel();
		}
		if (!StringUtils.isNullOrEmpty(panelText)) {
			averagedPointsPanel.setText(panelText);
		}
	}

	private static final char SUM = '\u2211';
	/**
	 * Update the averaging panel.
	 * 
	 * @param pointIndex
	 * @param pointCount
	 */
	private void updateAveragedPointsPanel(int pointIndex, int pointCount) {
		initAveragedPointsPanel(null);
		StringBuilder text = new StringBuilder();
		// The text is the SUM sign followed by progress; for example, index 3 of 10 is shown as
		// "SUM 3/10" with the sign in place of the word.
		text.append(SUM).append(' ').append(String.valueOf(pointIndex)).append('/').append(String.valueOf(pointCount));
		averagedPointsPanel.setText(text.toString());
	}

	/**
	 * Remove the averaging panel from the map view.
	 */
	private void dismissAveragedPointsPanel() {
		// The null check and reset make repeated calls harmless, as from recycle, cancel and
		// completion paths.
		if (averagedPointsPanel != null) {
			mapView.getPanelsContainer().removePanel(averagedPointsPanel);
			averagedPointsPanel = null;
		}
	}

	/**
	 * Stop waiting for a GPS packet.
	 */
	private void stopWaitingForGpsPacket() {
		if (addMeasurePointButton != null) {
			addMeasurePointButton.setSelected(false);
		}
		surveyGpsComponent.cancelAllRequests();
		dismissAveragedPointsPanel();
	}

	@Override
	public void onNewPoint(Coordinate line, boolean averaging) {
		// In edit mode the fix replaces the vertex at editVertexIndex; otherwise it is appended as
		// a new vertex.
		if (editVertexMode) {
			surveyComm.modPoint(editVertexIndex, line);
		} else {
			surveyComm.addNewPoint(line);
		}
		hapticNotify(HapticFeedback.NotificationEvents.NEW_MEASURE_POINT);

		// The button stays selected while averaging is still collecting samples and is deselected
		// once a non-averaging fix is delivered.
		if (!averaging) {
			addMeasurePointButton.setSelected(false);
		}
	}

	@Override
	public void averagedPointsUpdate(int pointAverageIndex, int pointAverageCount) {
		// When the index reaches the count, averaging is finished: the panel is removed and the
		// button deselected instead of showing "n/n".
		if (pointAverageIndex == pointAverageCount) {
			dismissAveragedPointsPanel();
			addMeasurePointButton.setSelected(false);
		} else {
			updateAveragedPointsPanel(pointAverageIndex, pointAverageCount);
		}
	}

	@Override
	public void cancelRequests() {
		stopWaitingForGpsPacket();
	}

	@Override
	public void hapticNotify(HapticFeedback.NotificationEvents event) {
		surveyComm.hapticNotify(event);
	}

	@Override
	public void onGpsStateChange(SurveyToolState state) {
		// A GPS state change re-checks location availability to enable or disable the button.
		refreshButtonsState(0);
	}

	@Override
	public void onAveragingGpsDialogResult(Boolean result) {
		// A null result means the dialog was dismissed without a choice. Averaging resumes, and
		// the button is reselected, only if the component allows it.
		if (result == null) {
			if (surveyGpsComponent.canResumeAveraging()) {
				surveyGpsComponent.resumeAveraging();
				if (addMeasurePointButton != null) {
					addMeasurePointButton.setSelected(true);
				}
			}
		} else if (result) {
			// Accepting finishes the averaged request and takes its coordinate, which is stored
			// the same way as in onNewPoint. All other requests are then cleared.
			Coordinate coordinate = surveyGpsComponent
					.cancelAveragedRequest();
			if (editVertexMode) {
				surveyComm.modPoint(editVertexIndex, coordinate);
			} else {
				surveyComm.addNewPoint(coordinate);
			}
			stopWaitingForGpsPacket();
		} else {
			// Rejecting drops the gathered samples without creating a point.
			surveyGpsComponent.cancelAllRequests();
			stopWaitingForGpsPacket();
		}
	}
}
