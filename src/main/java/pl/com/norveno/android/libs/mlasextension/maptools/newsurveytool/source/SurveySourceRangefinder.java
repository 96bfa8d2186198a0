/*
 * Turns rangefinder readings (azimuth and distance) into survey coordinates measured from a base
 * point, and passes them to the survey through surveyComm. The base point can come from dragging
 * on the screen, from a single or averaged GPS fix through SurveyGpsComponent, or from a
 * rangefinder shot. Toolbar clicks in onClick set rangefinderMode, and onTouch, onRangefinderPoint
 * and onNewPoint read it to decide what each touch, reading or fix does; base-point modes are
 * cleared once the point is set. Three temporary map layers show the base point, the last preview
 * shot and a dashed line between them, and recycle removes them and detaches the listeners.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.PrecisionModel;

import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.gps.nmea.PLTIT;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps.SurveyGpsComponent;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.HapticFeedback;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;
import pl.com.norveno.android.rangefinder.OnRangefinderNewPoint;
import pl.com.norveno.android.rangefinder.RangefinderComponent;
import pl.com.norveno.android.rangefinder.RangefinderConnection;
import pl.com.norveno.android.rangefinder.SurveyToolState;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;

public class SurveySourceRangefinder extends SurveySource implements OnRangefinderNewPoint, RangefinderConnection.OnRangefinderStateChange,
      View.OnClickListener, SurveyGpsComponent.SurveyGpsComponentListener, AverageGpsPointsDialog.AveragingGpsFeedback {

  /**
   * MEASURE_POINT turns each reading into a survey point; each BASE_POINT_* mode waits for the
   * next screen touch, GPS fix or rangefinder shot to place the base point.
   */
  private static enum RangefinderMode {
    MEASURE_POINT, BASE_POINT_SCREEN, BASE_POINT_GPS_SINGLE, BASE_POINT_GPS_AVERAGED, BASE_POINT_RANGEFINDER
  }

  /**
   * Prefixes the averaging progress text, giving for example "∑ 3/10".
   */
  private static final char SUM = '\u2211';

  private static final String basepointBorderColor = "#0000FF";
  private static final float basepointBorderWidth = 2.0f;

  private static final String basepointFillColor = "#80BBFF";
  /**
   * Includes an alpha byte, so the crosshair is drawn fully opaque.
   */
  private static final String currentCrossLineColor = "#FFD0C000";
  private static final float currentCrossLineWidth = 1.5f;
  private static final String rangefinderColorDefault = "#0000FF";
  private static final float measurePointSize = 10f;
  private static final float selectionStrokeWidth = 1.5f;
  /**
   * Bundle keys used only by onSaveInstanceState and onRestoreInstanceState.
   */
  private static final String RANGEFINDER_SURVEY_TEMP_POINT = "rangefinderSurveyTempPoint";
  private static final String RANGEFINDER_SURVEY_BASE_POINT = "rangefinderSurveyBasePoint";
  private static final String RANGEFINDER_SURVEY_MODE_STATE = "rangefinderSurveySurveyMode";
  private static final String RANGEFINDER_SURVEY_BASE_POINT_BUTTON_STATE = "rangefinderSurveyBasePointButtonState";
  // components
  private RangefinderComponent rangefinderComponent;
  private SurveyGpsComponent surveyGpsComponent;
  // buttony
  private ImageButton addMeasurePointButton;
  private MultiImageButton basepointButton;
  /**
   * Null means nothing is armed; a reading then only moves the preview point and line.
   */
  private RangefinderMode rangefinderMode = null;
  /**
   * Held in map coordinates; while null, getPointFromRangefinder returns null, so no reading can
   * become a point.
   */
  private Coordinate basePoint;
  private MemoryMapLayer<Point, Object> basePointsLayer = null;
  private MemoryMapLayer<Point, Object> rangefinderTempPointsLayer = null;
  private MemoryMapLayer<LineString, Object> rangefinderTempLinesLayer = null;
  /**
   * The last preview shot; restored state redraws it with the line to the base point.
   */
  private Coordinate tempPoint;
  // krzyzyk
  private PointF touchPoint = null;
  private Paint currentCrossPaint;
  private OnScreenInfoPanel averagedPointsPanel;

  /**
   * Registers for readings and state changes before the layers exist. That order is harmless
   * because basePoint is still null, so readings produce no coordinate, and refreshButtonsState
   * does nothing while the buttons are null.
   */
  public SurveySourceRangefinder(MapViewBase mapView, OperationMode editMode, int srid) {
    super(mapView, editMode, srid);

    rangefinderComponent = mapView.getMapComponent().getRangefinderComponent();
    rangefinderComponent.startComponent(MapComponent.getInstance().getAppContext());
    rangefinderComponent.registerRangefinderListener(this);
    rangefinderComponent.registerStateChangeListener(this);
    rangefinderComponent.startRangefinderListener();
    surveyGpsComponent = new SurveyGpsComponent(this, srid);

    initLayers();
  }

  @Override
  public void registerSurveyComm(SurveyComm surveyComm1) {
    super.registerSurveyComm(surveyComm1);
    // The magnifier previews the map center, not the touch position.
    surveyComm1.setPreviewSourceOfMagnifier(MapViewMagnifier.PreviewSource.MAP_CENTER);
  }

  private void initLayers() {
    DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
    LineSymbolizer tempLineStyle = new LineSymbolizer(null, 0, Float.MAX_VALUE);
    {
      Stroke tempLineStroke = new Stroke();
      // Dash pattern of 2 drawn, 2 skipped, for the preview line.
      tempLineStroke.setStrokeDashArray(new float[] {
              2, 2 });
      tempLineStroke.setStrokeColor(rangefinderColorDefault);
      // Converts dp to pixels, so 2 dp becomes 4 px at a density of 2.0.
      tempLineStroke.setStrokeWidth(calculateDipValue(metrics, 2.0f));
      tempLineStyle.setStroke(tempLineStroke);
    }
    PointSymbolizer tempPointStyle = new PointSymbolizer(null, 0, Float.MAX_VALUE);
    {
      tempPointStyle.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
      tempPointStyle.setPointSize(calculateDipValue(metrics, measurePointSize), null);
      tempPointStyle.setPointColor(rangefinderColorDefault);
    }
    PointSymbolizer basePointStyle = new PointSymbolizer(null, 0, Float.MAX_VALUE);
    {
      basePointStyle.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
      basePointStyle.setPointSize(calculateDipValue(metrics, measurePointSize), null);
      basePointStyle.setMarksBorderWidth(basepointBorderWidth, metrics);
      basePointStyle.setPointColor(basepointBorderColor);
    }
    PointSymbolizer basePointStyleFill = new PointSymbolizer(null, 0, Float.MAX_VALUE);
    {
      basePointStyleFill.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
      basePointStyleFill.setPointSize(calculateDipValue(metrics, measurePointSize), null);
      basePointStyleFill.setPointColor(basepointFillColor);
    }
    PointSymbolizer basePointStyleFillSelected = new PointSymbolizer(null, 0, Float.MAX_VALUE);
    {
      basePointStyleFillSelected.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
      basePointStyleFillSelected.setMarksBorderWidth(calculateDipValue(metrics, selectionStrokeWidth), metrics);
      basePointStyleFillSelected.setPointSize(calculateDipValue(metrics, measurePointSize * 2f), null);
      basePointStyleFillSelected.setPointColor(rangefinderColorDefault);
    }
    TemporalMapLayerCollection temporalLayers = mapView.getTemporalLayers();
    // The base point is drawn with two styles, a hollow blue ring plus a light filled circle, and
    // when selected with a ring twice the normal marker size.
    basePointsLayer = temporalLayers.addMemoryLayer(GeometryType.POINT, basePointStyle);
    basePointsLayer.addStyle(basePointStyleFill);
    basePointsLayer.addSelectionStyle(basePointStyleFillSelected);
    rangefinderTempPointsLayer = temporalLayers.addMemoryLayer(GeometryType.POINT, tempPointStyle);
    rangefinderTempLinesLayer = temporalLayers.addMemoryLayer(GeometryType.LINESTRING, tempLineStyle);
  }


  @Override
  public boolean selectVertexInTouchMode() {
    return false;
  }

  @Override
  public SurveySourceType getSurveyType() {
    return SurveySourceType.RANGEFINDER;
  }

  @Override
  public int getSurveySourceIconRes() {
    return R.drawable.layer_measurement_rangefinder_method_ext;
  }

  @Override
  public void addMapButtons(CustomMapToolBase customMapToolBase, MapViewBaseWithToolbar mHostMapView) {
    // The multi-image button carries several base-point options from its layout; each image's
    // drawable id, read from the view tag, selects the branch in onClick.
    basepointButton = customMapToolBase.addMultiImageButtonToMapToolbar(mHostMapView,
            R.layout.button_survey_rangefinder_basepoint,
            this, null);
    // The icon depends on editVertexMode at the time the buttons are added, and onClick recognises
    // both icon ids.
    addMeasurePointButton = customMapToolBase.addImageButtonToMapToolbar(mHostMapView, null,
            editVertexMode ? R.drawable.layer_measurement_rangefinder_single_point_edit : R.drawable.layer_measurement_rangefinder_single_point, false, this, null);
    // Stays disabled until refreshButtonsState sees a connected rangefinder and a base point.
    addMeasurePointButton.setEnabled(false);

    basepointButton.enableImageButton(R.drawable.layer_measurement_rangefinder_base_point, false);

  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    boolean result = false;
    // Touches are consumed only while picking the base point on screen; in every other mode they
    // fall through to the map. Events with more than one pointer are still consumed, but they are
    // ignored.
    if (RangefinderMode.BASE_POINT_SCREEN.equals(rangefinderMode)) {
      result = true;
      if (event.getPointerCount() == 1) {
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_MOVE:
          case MotionEvent.ACTION_POINTER_DOWN:
            touchPoint = new PointF(event.getX(), event.getY());
            // Every down or move recomputes the base point, but the haptic signal fires only when
            // basePoint was null. So the first DOWN of the first placement vibrates, and later
            // MOVE events redraw the point silently.
            setBasePoint(JtsGeometryHelper.createCoordinate(mapView.getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(new PointF(event.getX(), event.getY()))), basePoint == null);
            break;
          case MotionEvent.ACTION_POINTER_UP:
          case MotionEvent.ACTION_UP:
            touchPoint = null;
            surveyComm.invalidateMap();
            // Lifting the finger ends screen picking, so one drag places exactly one base point.
            clearBasepointRequest();
            break;

        }
      }
    }
    return result;
  }

  private Paint getCrossPaint() {
    // Created on first draw and then reused for every later frame.
    if (currentCrossPaint == null) {
      currentCrossPaint = new Paint();
      currentCrossPaint.setColor(Color.parseColor(currentCrossLineColor));
      currentCrossPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, currentCrossLineWidth, mapView.getResources().getDisplayMetrics()));
      currentCrossPaint.setStyle(Paint.Style.STROKE);
      currentCrossPaint.setAntiAlias(true);
    }
    return currentCrossPaint;
  }

  @Override
  public void drawOnMapView(Canvas canvas) {
    if (touchPoint != null) {
      // Draws a horizontal line across the full width and a vertical line across the full height
      // through the finger.
      canvas.drawLine(0, touchPoint.y, canvas.getWidth() - 1, touchPoint.y, getCrossPaint());
      canvas.drawLine(touchPoint.x, 0, touchPoint.x, canvas.getHeight() - 1, getCrossPaint());
    }
  }

  @Override
  public void refreshButtonsState(int pointCount) {
    if (addMeasurePointButton != null && basepointButton != null) {
      // Measuring and the rangefinder base-point option both need a connected rangefinder and an
      // existing base point. The new base point is computed from the old one, so without a base
      // point a reading yields nothing.
      switch (rangefinderComponent.getRangefinderState()) {
        case CONNECTED:
          addMeasurePointButton.setEnabled(basePoint != null);
          basepointButton.enableImageButton(R.drawable.layer_measurement_rangefinder_base_point, basePoint != null);
          break;
        default:
          addMeasurePointButton.setEnabled(false);
          basepointButton.enableImageButton(R.drawable.layer_measurement_rangefinder_base_point, false);
          break;
      }

      // The GPS options follow only whether localization is enabled, whatever the rangefinder
      // state.
      basepointButton.enableImageButton(R.drawable.layer_measurement_gps_averaged_base_point, surveyGpsComponent.isLocalizationEnabled());
      basepointButton.enableImageButton(R.drawable.layer_measurement_gps_base_point, surveyGpsComponent.isLocalizationEnabled());

      // Keeps only the button of the active kind selected: the base-point button is unselected
      // while measuring, and the measure button otherwise.
      if (RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) {
        basepointButton.setSelected(false);
      } else {
        addMeasurePointButton.setSelected(false);
      }
    }
  }

  /**
   * basePoint1 must not be null, because its x and y are read. After recycle the layers are null,
   * so only the haptic signal still runs.
   */
  public void setBasePoint(Coordinate basePoint1, boolean notify) {
    if (notify) {
      hapticNotify(HapticFeedback.NotificationEvents.NEW_BASE_POINT);
    }
    if (basePointsLayer != null) {
      basePoint = basePoint1;
      // The preview point and line were relative to the old base point, so they are dropped.
      clearTempLayers();
      // The layer holds at most one row, which is replaced in place or added the first time.
      if (basePointsLayer.getRowsCount() > 0) {
        basePointsLayer.setGeometry(0, JtsGeometryHelper.createPoint(basePoint.x, basePoint.y));
      } else {
        basePointsLayer.addGeometry(JtsGeometryHelper.createPoint(basePoint.x, basePoint.y));
      }
      surveyComm.invalidateMap();
      refreshButtonsState(0);
    }
  }

  private void updateTempLineLayer() {
    // Draws a two-point line from the base point to the preview point only when both exist.
    if (rangefinderTempLinesLayer != null && basePoint != null && tempPoint != null) {
      rangefinderTempLinesLayer.clear();
      Coordinate[] coords = new Coordinate[] { basePoint, tempPoint };
      LineString ls = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING)).createLineString(coords);
      if (rangefinderTempLinesLayer.getRowsCount() == 0) {
        rangefinderTempLinesLayer.addGeometry(ls);
      } else {
        rangefinderTempLinesLayer.setGeometry(0, ls);
      }
    }

  }

  /**
   * Assumes the layers still exist, that is, recycle has not run.
   */
  private void clearTempLayers() {
    rangefinderTempLinesLayer.clear();
    rangefinderTempPointsLayer.clear();
  }

  @Override
  public void recycle() {
    // Clears the mode first, then detaches the listeners and stops the listener. Each layer is
    // removed, recycled and set to null, which turns setBasePoint into a no-op, and the components
    // are stopped last.
    rangefinderMode = null;
    rangefinderComponent.unregisterRangefinderListener(this);
    rangefinderComponent.unregisterStateChangeListener(this);
    rangefinderComponent.stopRangefinderListener();
    TemporalMapLayerCollection drawableLayers = mapView.getTemporalLayers();
    if (basePointsLayer != null) {
      drawableLayers.removeLayer(basePointsLayer);
      basePointsLayer.recycle();
      basePointsLayer = null;
    }
    if (rangefinderTempPointsLayer != null) {
      drawableLayers.removeLayer(rangefinderTempPointsLayer);
      rangefinderTempPointsLayer.recycle();
      rangefinderTempPointsLayer = null;
    }
    if (rangefinderTempLinesLayer != null) {
      drawableLayers.removeLayer(rangefinderTempLinesLayer);
      rangefinderTempLinesLayer.recycle();
      rangefinderTempLinesLayer = null;
    }

    rangefinderComponent.stopComponent();
    if (surveyGpsComponent != null) {
      surveyGpsComponent.recycle();
    }
  }

  @Override
  public void afterStart() {
  }

  @Override
  public void editVertexMode(boolean isEditVertexMode) {
    super.editVertexMode(isEditVertexMode);
    // Switching edit mode drops any pending GPS request and the armed mode, so the user has to
    // choose an action again.
    stopWaitingForGpsPacket();
    rangefinderMode = null;
  }

  @Override
  public void onRangefinderPoint(PLTIT pltit) {
    Coordinate createdPoint = getPointFromRangefinder(pltit);
    if (createdPoint != null) {
      // Unarmed readings only move the preview point and line, without touching the survey.
      if (rangefinderMode == null) {
        addTempPoint(createdPoint, false);
      } else if (RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) {
        // MEASURE_POINT is not cleared here, so successive shots each add a point. In edit mode
        // the shot replaces the selected vertex instead.
        clearTempLayers();
        if (editVertexMode) {
          surveyComm.modPoint(editVertexIndex, createdPoint);
        } else {
          hapticNotify(HapticFeedback.NotificationEvents.NEW_MEASURE_POINT);
          surveyComm.addNewPoint(createdPoint);
        }
      } else if (RangefinderMode.BASE_POINT_RANGEFINDER.equals(rangefinderMode)) {
        // The new base point is computed from the previous one, and the request then ends. Screen
        // and GPS base-point modes ignore readings.
        setBasePoint(createdPoint, true);
        clearBasepointRequest();
      }
    }
  }

  private void addTempPoint(Coordinate coord, boolean silent) {
    // silent is used when restoring state, so no haptic signal fires then.
    if (!silent) {
      hapticNotify(HapticFeedback.NotificationEvents.NEW_TEMP_POINT);
    }
    if (rangefinderTempPointsLayer.getRowsCount() > 0) {
      rangefinderTempPointsLayer.remove(0);
    }
    if (rangefinderTempLinesLayer.getRowsCount() > 0) {
      rangefinderTempLinesLayer.remove(0);
    }
    // Keeps a copy, so later changes to coord do not move the preview point.
    tempPoint = new Coordinate(coord.x, coord.y);
    rangefinderTempPointsLayer.addGeometry(new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING)).createPoint(coord));
    updateTempLineLayer();
    surveyComm.invalidateMap();
  }

  private Coordinate getPointFromRangefinder(PLTIT pltit) {
    Coordinate result = null;
    // Returns null when there is no reading or no base point.
    if (pltit != null && basePoint != null) {
      // The azimuth arrives in degrees; 90 becomes about 1.5708 rad.
      float azimuthRadian = (float) Math.toRadians(pltit.getAzimuth());
      // Maps in PL1992 use a helper that takes the base point, azimuth and distance directly.
      // Every other SRID goes through the UTM-based calculation, with mapSrid as both the input
      // and the output system.
      result = (mapSrid == SpatialReferenceSystem.PL1992.srid) ? JtsGeometryHelper.getCoordinateFromBasePoint(basePoint, azimuthRadian, pltit.getDistanceInMeters()) :
             MeasureHelper.calcCoordAtDistanceUTM(basePoint, mapSrid, mapSrid, pltit.getDistanceInMeters(), azimuthRadian);
    }
    return result;
  }

  @Override
  public void onRangefinderStateChange(SurveyToolState state) {
    refreshButtonsState(0);
    if (SurveyToolState.NOT_CONFIGURED.equals(state)) {
      showNotConfiguredDialog();
    } else if (SurveyToolState.CONNECTED.equals(state) && RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) {
      requestSurveyPointState();
    }
  }

  private void showNotConfiguredDialog() {
    new AlertDialog.Builder(mapView.getContext()).setTitle(R.string.rangefinder_device)
            .setIcon(R.drawable.ic_action_warning).setMessage(R.string.rangefinder_not_configured)
            .setNeutralButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // prosba o przywrocenie zrodla pomiaru
                Intent intent = new Intent("mapView:restoreSurveySource");
                mapView.getMapComponent().getLocalBroadcastManager().sendBroadcast(intent);
              }
            }).show();
  }

  @Override
  public void setEditVertexIndex(Integer editVertexLabelIndex1) {
    super.setEditVertexIndex(editVertexLabelIndex1);
    rangefinderMode = null;
    addMeasurePointButton.setSelected(false);
  }

  private float calculateDipValue(DisplayMetrics metrics, float desiredValue) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, desiredValue, metrics);
  }

  private boolean isCoordinateSelectedInEditMode() {
    boolean result = true;
    // Reduces to edit mode with no vertex chosen; only then does it show a toast and return false.
    // Outside edit mode it always returns true.
    if (editVertexMode && !(editVertexMode && editVertexIndex != null)) {
      result = false;
      Toast.makeText(mapView.getContext(), R.string.gps_measurment_edit_vertex_not_selected, Toast.LENGTH_SHORT)
              .show();
    }
    return result;
  }

  @Override
  public void onClick(View v) {
    // Every clicked view must carry an Integer tag, the drawable id of its image. Most branches
    // toggle: a selected button disarms, and an unselected one arms its mode.
    int imageId = (Integer) v.getTag();
    if (imageId == R.drawable.layer_measurement_rangefinder_single_point) {
      if (v.isSelected()) {
        rangefinderMode = null;
        v.setSelected(false);
      } else {
        rangefinderMode = RangefinderMode.MEASURE_POINT;
        v.setSelected(true);
      }
    } else if (imageId == R.drawable.layer_measurement_rangefinder_single_point_edit) {
      if (v.isSelected()) {
        rangefinderMode = null;
        v.setSelected(false);
      } else if (isCoordinateSelectedInEditMode()) {
        rangefinderMode = RangefinderMode.MEASURE_POINT;
        v.setSelected(true);
      }
    } else if (imageId == R.drawable.layer_measurement_gps_base_point_ext) {
      if (v.isSelected()) {
        stopWaitingForGpsPacket();
      } else {
        requestBasepointGpsSingle();
        v.setSelected(true);
      }
    } else if (imageId == R.drawable.layer_measurement_from_screen_base_point_ext) {
      if (v.isSelected()) {
        rangefinderMode = null;
        v.setSelected(false);
      } else {
        rangefinderMode = RangefinderMode.BASE_POINT_SCREEN;
        v.setSelected(true);
      }
    } else if (imageId == R.drawable.layer_measurement_gps_averaged_base_point_ext) {
      // A second tap finishes averaging through the dialog if the component holds enough fixes;
      // otherwise it cancels the request.
      if (v.isSelected()) {
        if (surveyGpsComponent.enoughPointsToAverage()) {
          askForAveraging();
        } else {
          stopWaitingForGpsPacket();
        }
      } else {
        requestBasepointGpsAveraged();
        v.setSelected(true);
      }
    } else if (imageId == R.drawable.layer_measurement_rangefinder_base_point_ext) {
      if (v.isSelected()) {
        rangefinderMode = null;
        v.setSelected(false);
      } else {
        rangefinderMode = RangefinderMode.BASE_POINT_RANGEFINDER;
        v.setSelected(true);
      }
    }
    // Brings button enablement and selection back in line with the new mode.
    refreshButtonsState(0);
  }

  private void stopWaitingForGpsPacket() {
    // Resets a base-point mode but keeps MEASURE_POINT, cancels the GPS requests and removes the
    // progress panel.
    clearBasepointRequest();
    surveyGpsComponent.cancelAllRequests();
    dismissAveragedPointsPanel();
  }

  public void askForAveraging() {
    if (addMeasurePointButton != null) {
      addMeasurePointButton.setSelected(false);
    }
    // Averaging is paused while the dialog is open; onAveragingGpsDialogResult then finishes,
    // discards or resumes it.
    surveyGpsComponent.pauseAveraging();

    mapView.getFragmentManager().beginTransaction()
            .add(new AverageGpsPointsDialog(), AverageGpsPointsDialog.class.getSimpleName()).commit();

  }

  private void clearBasepointRequest() {
    if (basepointButton != null) {
      basepointButton.setSelected(false);
    }
    // Ending a base-point request never disarms an armed measuring mode.
    if (!RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) {
      rangefinderMode = null;
    }
  }

  @Override
  public void updateSrid(int returnSrid) {
    super.updateSrid(returnSrid);
    if (surveyGpsComponent != null) {
      // GPS fixes must arrive in the same SRID as the map.
      surveyGpsComponent.updateReturnSrid(returnSrid);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    // basepoint
    if (basePoint != null) {
      // Only non-null values are stored, and restore checks each key before reading it.
      bundle.putSerializable(RANGEFINDER_SURVEY_BASE_POINT, basePoint);
    }
    // temp point
    if (tempPoint != null) {
      bundle.putSerializable(RANGEFINDER_SURVEY_TEMP_POINT, tempPoint);
    }
    // survey mode
    if (rangefinderMode != null) {
      bundle.putSerializable(RANGEFINDER_SURVEY_MODE_STATE, rangefinderMode);
    }
    // button state
    bundle.putParcelable(RANGEFINDER_SURVEY_BASE_POINT_BUTTON_STATE, basepointButton.getButtonState());
    // components
    surveyGpsComponent.onSaveInstanceState(bundle);
  }

  @Override
  public void onRestoreInstanceState(Bundle inState) {
    // basepoint
    if (inState.containsKey(RANGEFINDER_SURVEY_BASE_POINT)) {
      // The base point is restored before the preview point, because setBasePoint clears the
      // preview layers. In this order the preview point survives and its line is drawn to the
      // restored base point.
      setBasePoint((Coordinate) inState.getSerializable(RANGEFINDER_SURVEY_BASE_POINT), false);
    }

    // temp point
    if (inState.containsKey(RANGEFINDER_SURVEY_TEMP_POINT)) {
      addTempPoint((Coordinate) inState.getSerializable(RANGEFINDER_SURVEY_TEMP_POINT), true);
    }
    // survey mode
    if (inState.containsKey(RANGEFINDER_SURVEY_MODE_STATE)) {
      rangefinderMode = (RangefinderMode) inState.getSerializable(RANGEFINDER_SURVEY_MODE_STATE);
    }
    // Reselects the measure button when measuring was armed.
    if (RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) {
      requestSurveyPointState();
    }
    /* ustaw stan buttonow */
    basepointButton.setButtonState((MultiImageButton.MultiImageButtonState) inState.getParcelable(RANGEFINDER_SURVEY_BASE_POINT_BUTTON_STATE));
    surveyGpsComponent.onRestoreInstanceState(inState);
  }

  private void requestSurveyPointState() {
    // Changes only the button selection; the mode is set elsewhere.
    addMeasurePointButton.setSelected(true);
  }
  /** Raz z GPS-a. */
  private void requestBasepointGpsSingle() {
    // With localization off, neither the mode changes nor a request is made.
    if (surveyGpsComponent.isLocalizationEnabled()) {
      rangefinderMode = RangefinderMode.BASE_POINT_GPS_SINGLE;
      surveyGpsComponent.requestSinglePoint();
    }
  }

  /** Usrednianie punktów z GPS-a */
  private void requestBasepointGpsAveraged() {
    if (surveyGpsComponent.isLocalizationEnabled()) {
      rangefinderMode = RangefinderMode.BASE_POINT_GPS_AVERAGED;
      surveyGpsComponent.requestAveragedPoint();
    }
  }

  @Override
  public void onNewPoint(Coordinate pointFromGps, boolean hasSomeMorePoints) {
    /* jesli cos jest w toku, rozpatruj */
    if (rangefinderMode != null) {
      switch (rangefinderMode) {
        case BASE_POINT_GPS_SINGLE:
        case BASE_POINT_GPS_AVERAGED:
          setBasePoint(pointFromGps, true);
          clearBasepointRequest();
          break;
        default:
          break;
      }
    }
  }

  @Override
  public void averagedPointsUpdate(int counter, int outOf) {
    // When counter equals outOf, the panel is removed. Otherwise, for example counter 3 of outOf
    // 10, it shows "∑ 3/10".
    if (counter == outOf) {
      // usredniono wszystko
      dismissAveragedPointsPanel();
      addMeasurePointButton.setSelected(false);
    } else {
      updateAveragedPointsPanel(counter, outOf);
    }
  }

  @Override
  public void hapticNotify(HapticFeedback.NotificationEvents event) {
    surveyComm.hapticNotify(event);
  }

  @Override
  public void onGpsStateChange(SurveyToolState state) {
    // Losing GPS while waiting for a base point cancels the request and shows a toast asking the
    // user to turn GPS on.
    if (SurveyToolState.DISCONNECTED.equals(state)
       && (RangefinderMode.BASE_POINT_GPS_SINGLE.equals(rangefinderMode)
       || RangefinderMode.BASE_POINT_GPS_AVERAGED.equals(rangefinderMode))) {
      stopWaitingForGpsPacket();
      Toast.makeText(mapView.getContext(), "Prosze wlaczyc GPS", Toast.LENGTH_SHORT).show();
    }
    refreshButtonsState(0);
  }

  @Override
  public void cancelRequests() {
    // An armed measuring mode survives cancellation; only base-point requests and GPS waits are
    // dropped.
    if (!RangefinderMode.MEASURE_POINT.equals(rangefinderMode)) {
      rangefinderMode = null;
      refreshButtonsState(0);
    }
    stopWaitingForGpsPacket();
  }

  private void initAveragedPointsPanel() {
    // Creates the panel lazily, so there is at most one at a time.
    if (averagedPointsPanel == null) {
      averagedPointsPanel = mapView.getPanelsContainer().newPanel();
    }
  }

  private void updateAveragedPointsPanel(int counter, int outOf) {
    initAveragedPointsPanel();
    StringBuilder sb = new StringBuilder();
    sb.append(SUM).append(' ').append(String.valueOf(counter)).append('/').append(String.valueOf(outOf));
    averagedPointsPanel.setText(sb.toString());
  }

  private void dismissAveragedPointsPanel() {
    // Setting the field to null lets the next progress update create a fresh panel.
    if (averagedPointsPanel != null) {
      mapView.getPanelsContainer().removePanel(averagedPointsPanel);
      averagedPointsPanel = null;
    }
  }

  @Override
  public void onAveragingGpsDialogResult(Boolean shouldFinish) {
    // Null means the dialog closed without a choice, so averaging resumes if possible. True sets
    // the averaged coordinate as the base point; false
    // discards it.
    if (shouldFinish != null) {
      if (shouldFinish) {
        // The coordinate returned by cancelAveragedRequest becomes the base point, so it must not
        // be null. stopWaitingForGpsPacket then clears the mode and the panel.
        setBasePoint(surveyGpsComponent.cancelAveragedRequest(), true);
        stopWaitingForGpsPacket();
      } else {
        surveyGpsComponent.cancelAllRequests();
        stopWaitingForGpsPacket();
      }
    } else if (surveyGpsComponent.canResumeAveraging()) {
      surveyGpsComponent.resumeAveraging();
      if (basepointButton != null) {
        basepointButton.setSelected(true);
      }
    }
  }

}
