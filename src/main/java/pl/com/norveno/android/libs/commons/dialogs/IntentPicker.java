/*
 * Offers what to do with a single file. The first row saves it on the device, and the following
 * rows are activities that accept an ACTION_SEND of the file's URI with the given MIME type. The
 * file path, the MIME type (default application/zip) and the success message come from the
 * fragment arguments. Choosing a share target starts that exact activity and closes the dialog.
 * Choosing save stores the path in zipFilePath and opens NewFilePickerDialog in save-to-folder
 * mode; its result arrives in onFilePicked, which moves the file into the chosen folder and asks
 * before replacing a file of the same name. The picker reaches this fragment as its listener only
 * when it is found under the tag NewFilePickerDialog looks up; otherwise the activity must
 * implement the listener.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class IntentPicker extends DialogFragment implements NewFilePickerDialog.NewOnFilePickedListener {

    public static final String TAG = IntentPicker.class.getSimpleName();

    public static final String FILE_URI_KEY = "fileUriKey";
    public static final String SUCCESS_MSG_KEY = "successMsgKey";
    public static final String FILE_MIME_TYPE = "fileMimePicker";

    /**
     * Gap between icon and label in dp, converted per row with the screen density.
     */
    private static final float COMPOUND_DRAWABLE_PADDING_DIP = 8.0f;

    /**
     * Source path kept between saveToFile and onFilePicked, and across recreation via instance
     * state, since the picker's result carries only the target folder.
     */
    private String zipFilePath;

    /**
     * Share targets in the same order as rows 1..n of the list, so row n maps to resolved.get(n -
     * 1).
     */
    private List<ResolveInfo> resolved;

    private String fileMimeType = "application/zip";

    private String successMsg;

    private static final String ZIP_FILE_PATH_KEY = "zipFilePath";

    private class ItemsAdapter extends ArrayAdapter<IntentItem> {

        /**
         * Icon edge in pixels from R.dimen.button_size_forced_small, applied to every row's icon.
         */
        private final int drawableDimension;

        public ItemsAdapter(Context context, List<IntentItem> actionItems) {
            super(context, android.R.layout.select_dialog_item, android.R.id.text1, actionItems);
            drawableDimension = (int) context.getResources().getDimension(R.dimen.button_size_forced_small);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the row and fills text1 from toString; both the
            // text and the icon are then overwritten here.
            View v = super.getView(position, convertView, parent);
            TextView tv = (TextView) v.findViewById(android.R.id.text1);
            IntentItem actionItem = getItem(position);
            // setCompoundDrawables uses the drawable's bounds, so they must be set before the
            // call.
            actionItem.icon.setBounds(0, 0, drawableDimension, drawableDimension);
            tv.setCompoundDrawables(actionItem.icon, null, null, null);
            tv.setText(actionItem.label);
            int dimenInPixels = (int) (COMPOUND_DRAWABLE_PADDING_DIP * getResources().getDisplayMetrics().density + 0.5f);
            tv.setCompoundDrawablePadding(dimenInPixels);

            return v;
        }
    }

    private class IntentItem {
        public final Drawable icon;
        public final CharSequence label;

        public IntentItem(Drawable icon, CharSequence label) {
            this.icon = icon;
            this.label = label;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        // Read as a file path: prepareIntents and saveToFile both wrap it in a File.
        final String zipPath = bundle.getString(FILE_URI_KEY);
        fileMimeType = bundle.getString(FILE_MIME_TYPE, "application/zip");

        List<IntentItem> preparedItems = new ArrayList<IntentItem>();
        // The save row is always index 0, placed before any share targets.
        preparedItems.add(new IntentItem(getResources().getDrawable(R.drawable.btn_save_with_background), getString(R.string.intent_picker_save_on_device)));

        resolved = prepareIntents(zipPath, fileMimeType);

        if ((resolved != null) && (resolved.size() > 0)) {
            for (ResolveInfo res : resolved) {
                // Each resolved activity's icon and label are loaded through the activity's
                // PackageManager.
                preparedItems.add(new IntentItem(res.loadIcon(getActivity().getPackageManager()), res.loadLabel(getActivity().getPackageManager())));
            }
        }

        final ItemsAdapter itemsAdapter = new ItemsAdapter(getActivity(), preparedItems);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        ListView list = new ListView(getActivity());
        list.setAdapter(itemsAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                // the first entry saves the file on the device, the rest are share targets
                if (which == 0) {
                    // The dialog stays open here; it is dismissed only once the file has been
                    // moved.
                    saveToFile(zipPath);
                } else {
                    // Shifts past the save row: a click on row 3 sends to resolved.get(2).
                    handleClick(which - 1, zipPath);
                    dismiss();
                }
            }
        });

        builder.setView(list);

        // After recreation the pending source path and message come from saved state; the message
        // falls back to the default string resource if absent.
        if (savedInstanceState != null) {
            zipFilePath = savedInstanceState.getString(ZIP_FILE_PATH_KEY, null);
            successMsg = savedInstanceState.getString(SUCCESS_MSG_KEY, getString(R.string.intent_picker_save_on_device_success));
        } else {
            successMsg = getArguments().getString(SUCCESS_MSG_KEY, getString(R.string.intent_picker_save_on_device_success));
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys are written only for non-null values, so restoring yields null or the default
        // message.
        if (zipFilePath != null) {
            outState.putString(ZIP_FILE_PATH_KEY, zipFilePath);
        }
        if (successMsg != null) {
            outState.putString(SUCCESS_MSG_KEY, successMsg);
        }
        super.onSaveInstanceState(outState);
    }

    private List<ResolveInfo> prepareIntents(String filePath, String fileMimeType) {
        Uri zipUri = Uri.fromFile(new File(filePath));
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, zipUri);
        sendIntent.setType(fileMimeType);
        PackageManager packageManager = getActivity().getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, the ones an
        // implicit startActivity would consider; the result is copied into a new ArrayList.
        return new ArrayList<ResolveInfo>(packageManager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY));
    }

    private void saveToFile(String filePath) {
        zipFilePath = filePath;
        NewFilePickerDialog filePickerDialog = new NewFilePickerDialog();
        Bundle args = new Bundle(1);
        // Save-to-folder mode makes the picker return the current directory from its extra button.
        args.putInt(NewFilePickerDialog.PICKER_TYPE, NewFilePickerDialog.PICKER_TYPE_SAVE_TO_FOLDER);
        filePickerDialog.setArguments(args);
        filePickerDialog.show(getActivity().getFragmentManager(), "pickerDialog");
    }

    /**
     * Asks whether to replace an existing file of the same name in the chosen folder. Yes deletes
     * newFile and moves zipFile there; no reopens the folder picker for the same source so another
     * folder can be chosen.
     */
    public void showFileDuplicateDialog(final File zipFile, final File newFile) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.warning)
            .setMessage(R.string.intent_picker_save_on_device_failed_duplicate)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The existing target is removed before the move, and the result of the delete
                    // is not checked.
                    newFile.delete();
                    try {
                        FileHelper.move(zipFile, newFile);
                        Toast.makeText(getActivity(), successMsg, Toast.LENGTH_SHORT).show();
                        dismiss();
                    } catch (IOException e) {
                        // If the move fails after the target was deleted, the dialog stays open
                        // and a failure message is shown.
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.intent_picker_save_on_device_failed, Toast.LENGTH_LONG).show();
                    }
                }
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveToFile(zipFile.getAbsolutePath());
                }
            });
        b.show();
    }

    private void handleClick(int item, String filePath) {
        Uri zipUri = Uri.fromFile(new File(filePath));
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_STREAM, zipUri);
        sendIntent.setType(fileMimeType);
        // The index must match the row order built in onCreateDialog, where resolved is filled.
        ResolveInfo ri = resolved.get(item);
        // Naming the component sends the intent straight to the chosen activity without another
        // chooser.
        sendIntent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        getActivity().startActivity(sendIntent);
    }

    @Override
    public void onFilePicked(File file) {
        try {
            // The target keeps the source's file name inside the picked folder, e.g. picking
            // /sdcard/Backups for /data/x/out.zip gives /sdcard/Backups/out.zip.
            File newFile = new File(file, new File(zipFilePath).getName());
            if (newFile.exists()) {
                showFileDuplicateDialog(new File(zipFilePath), newFile);
            } else {
                // On success a toast shows successMsg and the dialog closes; an IOException leaves
                // it open with a failure toast.
                FileHelper.move(new File(zipFilePath), newFile);
                Toast.makeText(getActivity(), successMsg, Toast.LENGTH_SHORT).show();
                dismiss();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.intent_picker_save_on_device_failed, Toast.LENGTH_LONG).show();
        }
    }

}
