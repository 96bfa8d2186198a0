/*
 * Shows the measurement dialogs and toasts over the map view, using the map view's context for
 * messages and its fragment manager for dialogs. The layer selector, measurement management and
 * unfinished-measurement dialogs share one fragment tag, so each first removes whatever dialog is
 * attached under that tag before adding its own, and the previous one is dismissed. All of these
 * commits use commitAllowingStateLoss, so they are not rejected after the host's state has been
 * saved. The insert-shape dialog is shown under its own tag instead.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.delegates;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.Toast;

import java.io.Serializable;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.InsertPolygonAreaDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.MeasureManagementDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.UnfinishedMeasurementDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyToolDialog;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;

public class LayerMeasurementGUIManager {

    /**
     * Shared by three of the dialog methods; looking a fragment up by this tag is how a new dialog
     * finds and removes the one it replaces.
     */
    private static final String DIALOG_TAG = "measurementDialog";
    private final MapViewExtended mapView;

    public LayerMeasurementGUIManager(MapViewExtended mapView) {
        this.mapView = mapView;
    }

    public void showMeasurementLayerSelector() {
        SurveyToolDialog measurementToolDialog = new SurveyToolDialog();
        // The old dialog is removed in its own transaction, committed before the add, so two
        // transactions are queued in that order.
        Fragment dialogFragment = mapView.getFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (dialogFragment != null) {
            mapView.getFragmentManager().beginTransaction()
                    .remove(dialogFragment)
                    .commitAllowingStateLoss();
        }
        mapView.getFragmentManager()
                .beginTransaction()
                .add(measurementToolDialog, DIALOG_TAG).commitAllowingStateLoss();
    }

    public void cantChangeLayer() {
        Toast.makeText(
                mapView.getContext(),
                mapView.getContext()
                        .getString(R.string.measurement_cant_change_layer_during_survey),
                Toast.LENGTH_LONG).show();
    }

    public void onNoMeasurementLayers() {
        Toast.makeText(
                mapView.getContext(),
                mapView.getContext().getString(
                        R.string.measurement_export_settings_no_measurement_layers),
                Toast.LENGTH_LONG).show();
    }

    public void showMeasureManagementDialog() {
        // While the measurement tool is running, only a short toast is shown and no dialog is
        // removed or added.
        if (mapView.isMeasurementToolExecuting()) {
            Toast.makeText(mapView.getContext(), R.string.data_dialog_cannot_manage_measurement_in_measure_mode, Toast.LENGTH_SHORT).show();
        } else {
            Fragment dialogFragment = mapView.getFragmentManager().findFragmentByTag(DIALOG_TAG);
            if (dialogFragment != null) {
                mapView.getFragmentManager().beginTransaction()
                        .remove(dialogFragment)
                        .commitAllowingStateLoss();
            }
            MeasureManagementDialog d = new MeasureManagementDialog();
            FragmentTransaction trans = mapView.getFragmentManager().beginTransaction();
            trans.add(d, DIALOG_TAG);
            trans.commitAllowingStateLoss();
        }

    }

    public void showUnfinishedMeasurementDialog() {
        // Unlike the other methods, removing the old dialog and adding the new one happen in a
        // single transaction, so both changes are committed together.
        FragmentManager fm = mapView.getFragmentManager();
        UnfinishedMeasurementDialog dialog = new UnfinishedMeasurementDialog();
        Bundle dialogArgs = new Bundle();
        // The dialog receives this flag as its argument under the "deleteFileStartTool" key.
        dialogArgs.putBoolean("deleteFileStartTool", true);
        dialog.setArguments(dialogArgs);
        FragmentTransaction trans = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(DIALOG_TAG);
        if (fragment != null) {
            trans.remove(fragment);
        }
        trans.add(dialog, DIALOG_TAG);
        trans.commitAllowingStateLoss();
    }

    public void showInsertShapeDialog(Serializable geometryShape) {
        InsertPolygonAreaDialog dialog = new InsertPolygonAreaDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("polygonTypeKey", geometryShape);
        dialog.setArguments(bundle);
        // Shown with the dialog's own tag rather than DIALOG_TAG, so it neither replaces the other
        // measurement dialogs nor is removed by them.
        dialog.show(mapView.getFragmentManager(), InsertPolygonAreaDialog.TAG);
    }
}
