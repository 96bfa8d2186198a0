/*
 * Asks where to import measurements from and opens the matching picker. The first list entry is
 * always local storage, and a Dropbox entry is added second only when Dropbox support is enabled,
 * so click positions 0 and 1 map to showFilePickerDialog and showDropboxDialog. The local picker
 * accepts zip and shp files, while the Dropbox picker is given zip only.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlas.dialogs.GetFromDropboxDialog;
import pl.com.norveno.android.libs.mlasextension.R;

public class SurveySyncSourceDialog extends DialogFragment {

    private static final String ZIP_FILE_EXT = "zip";
    private static final String SHP_FILE_EXT = "shp";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        List<ActionItem> items = new ArrayList<>();
        items.add(new ActionItem(R.drawable.ic_action_collection,
                R.string.project_import_source_local));

        if (AppFeatures.getInstance().stateOfDropboxSupport()
                .equals(AppFeatureState.ENABLED)) {

            // Added after the local entry so that its position is 1, matching the onClick branch.
            items.add(new ActionItem(R.drawable.import_dropbox, R.string.project_import_source_dropbox));
        }

        final ActionItemAdapter adapter = new ActionItemAdapter(getActivity(),
                items, R.dimen.map_button_size_forced_small, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        return builder
                .setTitle(R.string.measurement_import_settings_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        // Position 1 exists only when the Dropbox entry was added, so with Dropbox
                        // disabled only the first branch can run.
                        if (position == 0) {
                            showFilePickerDialog();
                        } else if (position == 1) {
                            showDropboxDialog();
                        }

                    }
                }).setNegativeButton(R.string.close, null).create();
    }

    private void showDropboxDialog() {
        Bundle args = new Bundle(1);
        String[] fileExtensions = {ZIP_FILE_EXT};
        // The Dropbox dialog reads its list under "fileExtensions", a different key from the local
        // picker's "filterExtensions".
        args.putStringArray("fileExtensions", fileExtensions);

        GetFromDropboxDialog filePickerDialog = new GetFromDropboxDialog();
        filePickerDialog.setArguments(args);

        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // The Dropbox dialog is added only when getFragment returns null for its tag; otherwise
        // the transaction is left uncommitted.
        Fragment fragment = fm.getFragment(args, GetFromDropboxDialog.class.getSimpleName());
        if (fragment == null) {
            ft.add(filePickerDialog, GetFromDropboxDialog.class.getSimpleName());
            ft.commitAllowingStateLoss();
        }
        // This dialog is dismissed whether or not the Dropbox dialog was added.
        this.dismiss();
    }

    private void showFilePickerDialog() {
        Bundle args = new Bundle(1);
        String[] fileExtensions = {ZIP_FILE_EXT, SHP_FILE_EXT};
        // Uses the same key and extensions as SurveySyncDialog.showFilePickerDialog, so both
        // import paths filter files the same way.
        args.putStringArray("filterExtensions", fileExtensions);

        NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
        filePickerDialog.setArguments(args);
        FragmentManager fm = getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(filePickerDialog, NewFilePickerDialog.class.getSimpleName());
        ft.commitAllowingStateLoss();
    }
}
