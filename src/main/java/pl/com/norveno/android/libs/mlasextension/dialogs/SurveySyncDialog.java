/*
 * Shows a three-entry action list for measurement import, export and removal, and dismisses itself
 * after any entry is tapped. prepareItems fills listItems, which ActionItemAdapter displays, and
 * the listener from prepareOnItemClickListener maps list positions to actions, so the order in
 * prepareItems must match the switch. Import goes through SurveySyncSourceDialog when Dropbox
 * support is enabled, and otherwise straight to a file picker filtered to zip and shp. Export
 * opens MeasurementExportDialog, and removal only sends a local broadcast. The protected methods
 * let a subclass change the items or how they are handled.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Dialog offering measurement import, export and removal.
 */
public class SurveySyncDialog extends DialogFragment {

    private static final String ZIP_FILE_EXT = "zip";
    private static final String SHP_FILE_EXT = "shp";

    public static final String TAG = SurveySyncDialog.class.getSimpleName();
    private ActionItemAdapter myAdapter;

    /**
     * Filled by prepareItems before onCreateDialog creates the adapter, which receives this list.
     */
    protected List<ActionItem> listItems;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.settings_item_measurement_management);

        prepareItems();

        myAdapter = new ActionItemAdapter(getActivity(), listItems,
                R.dimen.map_button_size_forced_small, null);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.data_dialog, null);
        ListView dataList = (ListView) view.findViewById(R.id.data_dialog_list);

        dataList.setOnItemClickListener(prepareOnItemClickListener());

        dataList.setAdapter(myAdapter);

        builder.setView(view);
        builder.setNeutralButton(R.string.close, null);
        AlertDialog dialog = builder.create();
        // Tapping outside the dialog closes it, just like the Close button.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Builds the list of actions shown in the dialog.
     */
    protected void prepareItems() {
        listItems = new ArrayList<ActionItem>();
        listItems.add(new ActionItem(R.drawable.measurement_import, R.string.measurement_import_settings_title));
        listItems.add(new ActionItem(R.drawable.measurement_export,
                R.string.measurement_export_settings_title));
        // Alpha runs from 0 to 255, so 138 draws the delete icon at about 54 percent opacity.
        Drawable deleteDrawable = getResources().getDrawable(R.drawable.ic_delete_black);
        deleteDrawable.setAlpha(138);
        listItems.add(new ActionItem(deleteDrawable,
                getString(R.string.data_dialog_remove_measurements)));
    }

    protected AdapterView.OnItemClickListener prepareOnItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow prepareItems: 0 is import, 1 is export and 2 is remove. A
                // subclass that adds items without overriding this listener gets no action for
                // them, though the dialog still closes.
                switch (position) {
                    case 0:
                        showImportSourcePicker();
                        break;
                    case 1:
                        showExportDialog();
                        break;
                    case 2:
                        showRemoveMeasurementsDialog();
                        break;
                    default:
                        break;
                }
                SurveySyncDialog.this.dismiss();
            }
        };
    }

    protected void showExportDialog() {
        FragmentManager fm = getActivity().getFragmentManager();
        MeasurementExportDialog exportDialog = new MeasurementExportDialog();
        exportDialog.show(fm, MeasurementExportDialog.TAG);
    }

    protected void showRemoveMeasurementsDialog() {
        // No dialog is opened here; the "mapView:measurementsClear" intent goes to MapComponent's
        // LocalBroadcastManager, and whatever receiver is registered for that action handles it.
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("mapView:measurementsClear"));
    }

    private void showImportSourcePicker(){
        // When Dropbox support is enabled, the source dialog lets the user choose between local
        // storage and Dropbox; it is added under the file picker's tag.
        if(AppFeatures.getInstance().stateOfDropboxSupport().equals(AppFeatureState.ENABLED)){
            SurveySyncSourceDialog fragment = new SurveySyncSourceDialog();
            FragmentManager fm = getActivity().getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(fragment, NewFilePickerDialog.class.getSimpleName());
            // Allowing state loss lets the picker be added even after the activity saved its
            // state, at the risk of the transaction not surviving a restore.
            ft.commitAllowingStateLoss();
        }else{
            showFilePickerDialog();
        }
    }

    protected void showFilePickerDialog() {
        Bundle args = new Bundle(1);
        String[] fileExtensions = {ZIP_FILE_EXT, SHP_FILE_EXT};
        // The picker reads its filter list under "filterExtensions"; both zip archives and shp
        // files are offered.
        args.putStringArray("filterExtensions", fileExtensions);

        NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
        filePickerDialog.setArguments(args);
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(filePickerDialog, NewFilePickerDialog.class.getSimpleName());
        ft.commitAllowingStateLoss();
    }
}
