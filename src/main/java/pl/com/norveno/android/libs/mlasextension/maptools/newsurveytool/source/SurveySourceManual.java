/*
 * Drives manual surveying on the map by holding one delegate, a vertex survey or an object survey,
 * and forwarding touches, drawing, vertex-edit state, button clicks and saved state to it.
 * Switching mode through setManualMode recycles the old delegate, builds the new one and registers
 * the shared SurveyComm with it. That means registerSurveyComm must run before any mode switch,
 * including the one done on restore. Toolbar buttons are created in addMapButtons according to the
 * edit-vertex flag and the operation mode, and onRestoreInstanceState then applies saved state to
 * whichever buttons exist.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyComm;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.BaseManualSurvey;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ManualMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.ObjectManualSurvey;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.VertexManualSurvey;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.MultiImageButton;

public class SurveySourceManual extends SurveySource implements View.OnClickListener {

    /**
     * Bundle key under which the current ManualMode is saved as a Serializable.
     */
    private static final String MANUAL_SURVEY_MODE = "manualSurveyMode";
    private MultiImageButton insertShapeButton;
    /**
     * Starts as VERTEX to match the VertexManualSurvey built in the constructor; setManualMode
     * changes this field and the delegate together so their types stay in step.
     */
    private ManualMode manualMode = ManualMode.VERTEX;
    /**
     * Replaced, not changed, on every mode switch, so no other object should keep a reference to
     * an older delegate.
     */
    private BaseManualSurvey baseManualSurvey;
    private ImageButton editSingleVertexButton;
    private MultiImageButton editMultiVertexButton;
    private ImageButton pointFromScreenButton;

    public SurveySourceManual(MapViewBase mapView, OperationMode operationMode, int mapSrid) {
        super(mapView, operationMode, mapSrid);
        // The delegate has no SurveyComm yet; it receives one when registerSurveyComm is called.
        baseManualSurvey = new VertexManualSurvey(mapView);
    }

    @Override
    public SurveySourceType getSurveyType() {
        return SurveySourceType.MANUAL;
    }

    @Override
    public void registerSurveyComm(SurveyComm surveyComm) {
        super.registerSurveyComm(surveyComm);
        // Only the current delegate is registered here; later delegates are registered inside
        // setManualMode.
        baseManualSurvey.registerSurveyComm(surveyComm);
    }

    @Override
    public int getSurveySourceIconRes() {
        return R.drawable.layer_measurement_manual_method_ext;
    }

    @Override
    public void addMapButtons(CustomMapToolBase mapToolBase, MapViewBaseWithToolbar mapViewBaseWithToolbar) {
        // In edit-vertex mode only an edit button is added; otherwise the add-point button is
        // added, plus a shape button for polygons.
        if (editVertexMode) {
            // Point measurement gets a plain toggle button, while other modes get a multi-button
            // built from a layout.
            if (OperationMode.MEASURE_POINT.equals(operationMode)) {
                editSingleVertexButton = mapToolBase.addImageButtonToMapToolbar((MapView) mapView, null,
                        R.drawable.layer_measurement_from_screen_single_point_edit, false, this, null);
            } else {
                editMultiVertexButton = mapToolBase.addMultiImageButtonToMapToolbar(mapViewBaseWithToolbar,
                        R.layout.button_survey_manual_point_edit, this, null);
            }
        } else {
            // Shape insertion needs both a polygon measurement and the survey_insert_shape
            // resource flag set to true.
            if (OperationMode.MEASURE_POLYGON.equals(operationMode) &&
                    mapView.getResources().getBoolean(R.bool.survey_insert_shape)) {
                insertShapeButton = mapToolBase.addMultiImageButtonToMapToolbar(mapViewBaseWithToolbar,
                        R.layout.button_survey_manual_shape, this, null);
            }
            pointFromScreenButton = mapToolBase.addImageButtonToMapToolbar((MapView) mapView, null,
                    R.drawable.layer_measurement_from_screen_single_point, false, this, null);
            // Mirrors the delegate's ADD state so a rebuilt toolbar shows the same selection as
            // before.
            pointFromScreenButton.setSelected(isPointFromScreenSelected());
        }
    }

    /**
     * Returns false in object mode or when the vertex delegate has no mode set, and true only for
     * a vertex delegate in ADD mode.
     */
    private boolean isPointFromScreenSelected() {
        boolean result = false;
        if (baseManualSurvey != null && baseManualSurvey instanceof VertexManualSurvey) {
            VertexManualSurvey vertexManualSurvey = (VertexManualSurvey) baseManualSurvey;
            if (vertexManualSurvey.getSurveySourceManualMode() != null) {
                result = vertexManualSurvey.getSurveySourceManualMode().equals(VertexManualSurvey.SurveySourceManualMode.ADD);
            }
        }

        return result;
    }

    /**
     * Bundle keys for the toggle states of the edit, add-point and shape buttons.
     */
    private static final String MANUAL_SURVEY_EDIT_VERTEX_BUTTON = "manualSurveyEditVertexButton";
    private static final String MANUAL_SURVEY_POINT_BUTTON = "manualSurveyPointButton";
    private static final String MANUAL_SURVEY_SHAPE_BUTTON = "manualSurveyShapeButton";

    @Override
    public boolean selectVertexInTouchMode() {
        // Touch selection of vertices applies only in VERTEX mode; object mode handles touches as
        // a whole shape.
        return ManualMode.VERTEX.equals(manualMode);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return baseManualSurvey.onTouch(view, event);
    }

    @Override
    public void editVertexMode(boolean enabled) {
        super.editVertexMode(enabled);
        // Leaving object mode builds a fresh vertex delegate instead of passing the flag to the
        // object delegate.
        if (ManualMode.OBJECT.equals(manualMode)) {
            setManualMode(ManualMode.VERTEX);
        } else {
            baseManualSurvey.setEditVertexMode(enabled);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle) {
        // The delegate writes its own keys into the same bundle, so its key names must differ from
        // the ones used here.
        baseManualSurvey.onSaveInstanceState(outBundle);
        outBundle.putSerializable(MANUAL_SURVEY_MODE, manualMode);
        if (editMultiVertexButton != null) {
            outBundle.putParcelable(MANUAL_SURVEY_EDIT_VERTEX_BUTTON, editMultiVertexButton.getButtonState());
        } else if (editSingleVertexButton != null) {
            outBundle.putParcelable(MANUAL_SURVEY_EDIT_VERTEX_BUTTON, new MultiImageButton.MultiImageButtonState(-1,
                    editSingleVertexButton.isSelected()));
        }
        if (pointFromScreenButton != null) {
            outBundle.putBoolean(MANUAL_SURVEY_POINT_BUTTON, pointFromScreenButton.isSelected());
        }
        if (insertShapeButton != null) {
            outBundle.putParcelable(MANUAL_SURVEY_SHAPE_BUTTON, insertShapeButton.getButtonState());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle inState) {
        // The mode is restored first so that the delegate rebuilt by setManualMode is the right
        // type before it reads its own saved state.
        manualMode = (ManualMode) inState.getSerializable(MANUAL_SURVEY_MODE);
        setManualMode(manualMode);
        baseManualSurvey.onRestoreInstanceState(inState);
        if (inState.containsKey(MANUAL_SURVEY_SHAPE_BUTTON)) {
            MultiImageButton.MultiImageButtonState shapeButtonState =
                    inState.getParcelable(MANUAL_SURVEY_SHAPE_BUTTON);
            // The shape state is applied only for polygon measurement, the one mode in which
            // addMapButtons can create that button.
            if (OperationMode.MEASURE_POLYGON.equals(operationMode)) {
                insertShapeButton.setButtonState(shapeButtonState);
            }
        }
        if (inState.containsKey(MANUAL_SURVEY_POINT_BUTTON)) {
            pointFromScreenButton.setSelected(inState.getBoolean(MANUAL_SURVEY_POINT_BUTTON));
        }
        if (inState.containsKey(MANUAL_SURVEY_EDIT_VERTEX_BUTTON)) {
            MultiImageButton.MultiImageButtonState buttonState = inState.getParcelable(MANUAL_SURVEY_EDIT_VERTEX_BUTTON);
            // Whichever edit button exists takes the saved state; the single toggle uses only the
            // isSelected flag.
            if (editMultiVertexButton != null) {
                editMultiVertexButton.setButtonState(buttonState);
            } else if (editSingleVertexButton != null) {
                editSingleVertexButton.setSelected(buttonState.isSelected);
            }
        }
    }

    @Override
    public void drawOnMapView(Canvas canvas) {
        baseManualSurvey.drawOnMapView(canvas);
    }

    @Override
    public void refreshButtonsState(int numberOfVertices) {
        if (insertShapeButton != null) {
            // Shapes can be inserted only while the geometry has no vertices.
            insertShapeButton.setEnabled(numberOfVertices == 0);
        }

        if (editMultiVertexButton != null) {
            // The geometry option is enabled only when the count lies within minPoints..maxPoints
            // inclusive; if minPoints were 3, two vertices would disable it and three would enable
            // it.
            editMultiVertexButton.enableImageButton(R.drawable.layer_measurement_from_screen_geometry,
                    numberOfVertices > operationMode.maxPoints || numberOfVertices < operationMode.minPoints ? false : true);
        }
    }

    @Override
    public void setEditVertexIndex(Integer editVertexIndex) {
        super.setEditVertexIndex(editVertexIndex);
        baseManualSurvey.setEditVertexIndex(editVertexIndex);
    }

    @Override
    public void recycle() {
        baseManualSurvey.recycle();
    }

    @Override
    public void afterStart() {
        baseManualSurvey.afterStart();
    }

    @Override
    public void cancelRequests() {
        // Cancelling always returns to vertex mode and then clears every toggle button that
        // exists.
        if (ManualMode.OBJECT.equals(manualMode)) {
            setManualMode(ManualMode.VERTEX);
        }

        baseManualSurvey.cancelRequest();
        if (editSingleVertexButton != null) {
            editSingleVertexButton.setSelected(false);
        }
        if (editMultiVertexButton != null) {
            editMultiVertexButton.setSelected(false);
        }
        if (pointFromScreenButton != null) {
            pointFromScreenButton.setSelected(false);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag must be an Integer drawable id; it identifies which button or multi-button
        // option was clicked.
        int resId = (Integer) v.getTag();

        if (resId == R.drawable.layer_measurement_from_screen_geometry_ext) {
            // The button has not been toggled yet at this point, so "selected" means object mode
            // is active and this click returns to vertex mode.
            setManualMode(v.isSelected() ? ManualMode.VERTEX : ManualMode.OBJECT);
        } else if (resId == R.drawable.layer_measurement_from_screen_circ_ext) {
            showDialogInsertShape(GeometryShape.CIRCLE);
        } else if (resId == R.drawable.layer_measurement_from_screen_rect_ext) {
            showDialogInsertShape(GeometryShape.RECTANGLE);
        } else if (resId == R.drawable.layer_measurement_from_screen_single_point &&
                OperationMode.MEASURE_POLYGON.equals(operationMode) &&
                insertShapeButton != null) {
            // Starting to add points from the screen deselects the shape button.
            insertShapeButton.setSelected(false);
        }
        // Runs after any mode switch above, so a newly created delegate is the one that sees the
        // click.
        baseManualSurvey.onButtonClick(v);

        // The circle and rectangle options only open a dialog, so their selection is left
        // unchanged.
        if (resId != R.drawable.layer_measurement_from_screen_circ_ext &&
                resId != R.drawable.layer_measurement_from_screen_rect_ext) {
            v.setSelected(!v.isSelected());
        }
    }

    private void showDialogInsertShape(GeometryShape geometryShape) {
        // The dialog is requested through a local broadcast carrying the chosen shape; its answer
        // is expected to come back through setShapeSize.
        Intent showInsertShapeIntent = new Intent("mapView:showInsertShapeDialog");
        showInsertShapeIntent.putExtra("polygonTypeKey", geometryShape);

        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(showInsertShapeIntent);
    }

    public void setShapeSize(GeometryShape geometryShape, double size) {
        // Always switches to object mode first, which discards any current delegate and builds a
        // new ObjectManualSurvey.
        setManualMode(ManualMode.OBJECT);
        if (baseManualSurvey instanceof ObjectManualSurvey) {
            ((ObjectManualSurvey) baseManualSurvey).updateShapeProperties(geometryShape, size);
            // Marks the geometry option as picked and selected so the toolbar shows that object
            // mode is active.
            editMultiVertexButton.switchPickedButton(R.drawable.layer_measurement_from_screen_geometry_ext);
            editMultiVertexButton.setSelected(true);
        } else {
            throw new IllegalStateException("Received object size while not in object editing mode");
        }
    }

    private void setManualMode(ManualMode manualMode) {
        this.manualMode = manualMode;
        // The outgoing delegate is recycled before it is dropped.
        baseManualSurvey.recycle();

        if (ManualMode.OBJECT.equals(manualMode)) {
            // The object delegate is seeded with the geometry extent reported by surveyComm at the
            // moment of the switch.
            baseManualSurvey = new ObjectManualSurvey(mapView, surveyComm.getGeometryExtent());
        } else {
            baseManualSurvey = new VertexManualSurvey(mapView);
        }
        baseManualSurvey.registerSurveyComm(surveyComm);
        // Redraws the map so the new delegate's drawing replaces the old one.
        surveyComm.invalidateMap();
    }
}
