package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedImportDataActivity;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Extended version of standard DataDialog. See {@link DataDialog}.
 * <p>In addition a user can remove measurements, and data can be imported and exported
 * using the server.
 */
public class DataExtendedDialog extends DataDialog {

    /**
     * Use it to decide whether to show IMPORT FROM SERVER option,
     * <br/>Options:
     * <br/>{@code true} - import option from server visible,
     * <br/>{@code false}  - import option from server not visible.
     */
    public static final String DATA_IMPORT_VISIBILITY_KEY = "dataImportVisibilityKey";

    /**
     * Use it to decide whether to show SILP CONFIGURATION option,
     * <br/>Options:
     * <br/>{@code true} - SILP CONFIGURATION visible,
     * <br/>{@code false}  - SILP CONFIGURATION not visible.
     */
    public static final String DATA_SILP_IMPORT_VISIBILITY_KEY = "dataSilpImportVisibilityKey";

    /**
     * Use it to decide whether to show EXPORT TO SERVER dialog,
     * <br/>Options:
     * <br/>{@code true} - export to server dialog visible,
     * <br/>{@code false}  - export to server dialog not visible, and the standard export will
     * be launched.
     */
    public static final String DATA_EXPORT_EXPORT_TO_SERVER_KEY = "dataExportToServerKey";

    /**
     * Hidden unless the arguments contain DATA_IMPORT_VISIBILITY_KEY set to true. A missing bundle
     * or missing key counts as false.
     */
    @Override
    protected boolean isImportOptionVisible() {
        boolean visible = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(DATA_IMPORT_VISIBILITY_KEY)) {
                visible = bundle.getBoolean(DATA_IMPORT_VISIBILITY_KEY);
            }
        }
        return visible;
    }

    @Override
    protected boolean isExportOptionVisible() {
        // Export is offered only once the map component is initialized.
        return MapComponent.getInstance().isInitialized();
    }

    @Override
    protected boolean isSilpConfigVisible() {
        // Defaults to hidden. Only an explicit true under DATA_SILP_IMPORT_VISIBILITY_KEY shows
        // the option.
        boolean visible = false;
        Bundle bundle = getArguments();
        if (null != bundle) {
            if (bundle.containsKey(DATA_SILP_IMPORT_VISIBILITY_KEY)) {
                visible = bundle.getBoolean(DATA_SILP_IMPORT_VISIBILITY_KEY);
            }
        }
        return visible;
    }

    @Override
    protected boolean isRemoveMeasurementsVisible() {
        // Removing measurements is offered only once the map component is initialized.
        return MapComponent.getInstance().isInitialized();
    }

    @Override
    protected void showRemoveMeasurementsDialog() {
        if (isMeasurementInProgress()) {
            Toast.makeText(getActivity(), R.string.data_dialog_cannot_clear_measurement, Toast.LENGTH_LONG).show();
        } else {
            FragmentManager fm = getActivity().getFragmentManager();
            final RemoveMeasurementsDialog removeMeasurementsDialog = new RemoveMeasurementsDialog();
            removeMeasurementsDialog.show(fm, RemoveMeasurementsDialog.TAG);
        }
    }

    @Override
    protected void showProjectTransfer() {
        if (isMeasurementInProgress()) {
            Toast.makeText(getActivity(), R.string.data_dialog_cannot_transfer_database, Toast.LENGTH_LONG).show();
        } else {
            super.showProjectTransfer();
        }
    }

    @Override
    protected void showExportDataDialog() {
        if (isMeasurementInProgress()) {
            Toast.makeText(getActivity(), R.string.data_dialog_cannot_export_measurement, Toast.LENGTH_LONG).show();
        } else {
            Bundle bundle = getArguments();
            // The server export dialog is used only when the key is present and true. Otherwise
            // the standard export from DataDialog runs.
            if (bundle != null && bundle.containsKey(DATA_EXPORT_EXPORT_TO_SERVER_KEY)
                    && bundle.getBoolean(DATA_EXPORT_EXPORT_TO_SERVER_KEY)) {
                FragmentManager fm = getActivity().getFragmentManager();
                final MeasurementExportToServerDialog measurementExportToServerDialog = new MeasurementExportToServerDialog();
                measurementExportToServerDialog.show(fm, "EXPORT DATA");
            } else {
                super.showExportDataDialog();
            }
        }
    }

    @Override
    protected void showImportDataDialog() {
        // Started from the activity, so the result goes to the host activity's onActivityResult
        // rather than to this fragment. It uses the same request code as
        // showImportDialogWithProject, so both import paths report under one code.
        getActivity().startActivityForResult(new Intent(getActivity(), ExtendedImportDataActivity.class),
                IMPORT_DATA_TASK_CODE);
        getDialog().dismiss();
    }

    @Override
    protected void showImportDialogWithProject(String filename, boolean onlyUpdate) {
        Intent i = new Intent(getActivity(), ExtendedImportDataActivity.class);
        // Passes the chosen file and the update-only flag to ExtendedImportDataActivity as extras.
        i.putExtra("onlyUpdate", onlyUpdate);
        i.putExtra("selectedFile", filename);
        getActivity().startActivityForResult(i, IMPORT_DATA_TASK_CODE);
        dismiss();
    }

    private boolean isMeasurementInProgress() {
        return false;
    }

}
