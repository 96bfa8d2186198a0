/*
 * Menu dialog that lists data operations and starts the one the user taps. loadItems fills
 * DataOptionsAdapter with Item entries, and clickListener maps the tapped position back to an Item
 * and switches on its id. Subclasses decide which options appear by overriding the is…Visible
 * hooks, all false here so only project transfer is listed, and can override the show… actions. If
 * setProjectUri was given a non-empty URI before the dialog is created, the import activity is
 * launched at once for that file.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.AppDataLocationPickerActivity;
import pl.com.norveno.android.libs.mlas.activities.ImportDataActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowSilpConfigurationDialogCommand;

public class DataDialog extends DialogFragment {

    public static final String TAG = DataDialog.class.getSimpleName();
    /**
     * Request codes passed to startActivityForResult on the host activity, so its onActivityResult
     * can tell the import and transfer results apart.
     */
    public static final int IMPORT_DATA_TASK_CODE = 31339;
    public static final int TRANSFER_DB_REQUEST_CODE = 21122;
    /**
     * Ids are stored in each Item and matched in clickListener, independent of list position; with
     * only transfer visible, TRANSFER_PROJECTS (2) sits at position 0.
     */
    protected static class DataDialogAdapterItemId {
        public static final int IMPORT_DATA = 0;
        public static final int SILP_CONFIG = 1;
        public static final int TRANSFER_PROJECTS = 2;
        public static final int MEASURE_IMPORT = 3;
        public static final int EXPORT_DATA = 4;
        public static final int REMOVE_MEASUREMENTS = 5;
    }

    private boolean isUpdate = false;
    private String projectUri;

    private DataOptionsAdapter dataOptionsAdapter;


    /**
     * Branches that open another screen close this dialog; showImportDataDialog dismisses it by
     * itself, while the export and remove hooks leave it open.
     */
    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                long arg3) {
            Item item = (Item) dataOptionsAdapter.getItem(arg2);
            switch (item.getItemId()) {
                case DataDialogAdapterItemId.IMPORT_DATA:
                    showImportDataDialog();
                    break;
                case DataDialogAdapterItemId.SILP_CONFIG:
                    showSilpConfigDialog();
                    DataDialog.this.getDialog().dismiss();
                    break;
                case DataDialogAdapterItemId.TRANSFER_PROJECTS:
                    showProjectTransfer();
                    getDialog().dismiss();
                    break;
                case DataDialogAdapterItemId.EXPORT_DATA:
                    showExportDataDialog();
                    break;
                case DataDialogAdapterItemId.REMOVE_MEASUREMENTS:
                    showRemoveMeasurementsDialog();
                    break;
                default:
                    break;
            }
        }
    };

    public DataDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.data);

        // The adapter has to exist before loadItems runs, and adddItemDataOptionsAdapter and
        // getItemDataOptionsAdapter work on it too, so they depend on onCreateDialog having run.
        // Its constructor also needs the fragment to be attached to an activity.
        dataOptionsAdapter = new DataOptionsAdapter();

        loadItems();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.data_dialog, null);
        ListView dataList = (ListView) view.findViewById(R.id.data_dialog_list);
        dataList.setOnItemClickListener(getOnclickListener());
        dataList.setAdapter(dataOptionsAdapter);

        builder.setView(view);
        builder.setNeutralButton(R.string.close, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        // setProjectUri must be called before the dialog is created for this direct import to
        // happen.
        if(!StringUtils.isNullOrEmpty(projectUri)){
            showImportDialogWithProject(projectUri, isUpdate);
        }

        return dialog;
    }

    public Item getItemDataOptionsAdapter(int item){
        return (Item)dataOptionsAdapter.getItem(item);
    }

    /**
     * New items are appended after those added by loadItems.
     */
    public void adddItemDataOptionsAdapter(Item item){
        dataOptionsAdapter.addItem(item);
    }

    public void setProjectUri(String projectUri, boolean isUpdate){
        this.projectUri = projectUri;
        this.isUpdate = isUpdate;
    }

    /**
     * The order of these calls sets the display order. Transfer is always added last, while each
     * of the others depends on its visibility hook.
     */
    protected void loadItems() {
        if (isImportOptionVisible())
            dataOptionsAdapter.addItem(new Item(DataDialogAdapterItemId.IMPORT_DATA,
                    getString(R.string.data_import_title),
                    getString(R.string.data_import_description)));

        if (isSilpConfigVisible())
            dataOptionsAdapter.addItem(new Item(DataDialogAdapterItemId.SILP_CONFIG,
                    getString(R.string.silp_config_dialog_title),
                    getString(R.string.silp_config_dialog_description)));

        if (isExportOptionVisible())
            dataOptionsAdapter.addItem(new Item(DataDialogAdapterItemId.EXPORT_DATA,
                    getString(R.string.measurement_export_settings_title),
                    getString(R.string.measurement_export_settings_description)));

        if (isRemoveMeasurementsVisible())
            dataOptionsAdapter.addItem(new Item(DataDialogAdapterItemId.REMOVE_MEASUREMENTS,
                    getString(R.string.data_dialog_remove_measurements),
                    getString(R.string.data_dialog_remove_measurements_description)));

        dataOptionsAdapter.addItem(new Item(DataDialogAdapterItemId.TRANSFER_PROJECTS,
                getString(R.string.storage_management_data_transfer_title),
                getString(R.string.data_dialog_transfer_description)));
    }

    protected AdapterView.OnItemClickListener getOnclickListener() {
        return clickListener;
    }

    /**
     * The host activity is cast to SettingsActivity, so this option throws ClassCastException
     * under any other host.
     */
    protected void showProjectTransfer() {
        Intent intent = new Intent(getActivity(), AppDataLocationPickerActivity.class);
        ((SettingsActivity)getActivity()).startActivityForResult(intent, TRANSFER_DB_REQUEST_CODE);
    }

    protected void showRemoveMeasurementsDialog() {

    }

    protected void showSilpConfigDialog() {
        ShowSilpConfigurationDialogCommand command = new ShowSilpConfigurationDialogCommand(getActivity().
                getFragmentManager());
        command.executeCommand();
    }

    protected void showExportDataDialog() {

    }

    /**
     * The activity is started from the host activity, so the result arrives in the activity's
     * onActivityResult under IMPORT_DATA_TASK_CODE, not in this fragment.
     */
    protected void showImportDataDialog() {
        getActivity().startActivityForResult(new Intent(getActivity(), ImportDataActivity.class), IMPORT_DATA_TASK_CODE);
        getDialog().dismiss();
    }

    /**
     * Passes the chosen file and the update-only flag as extras under "selectedFile" and
     * "onlyUpdate", then dismisses the menu.
     */
    protected void showImportDialogWithProject(String projectUri, boolean isUpdate){
        Intent importIntent = new Intent(getActivity(), ImportDataActivity.class);

        importIntent.putExtra("onlyUpdate", isUpdate);
        importIntent.putExtra("selectedFile", projectUri);
        getActivity().startActivityForResult(importIntent, IMPORT_DATA_TASK_CODE);
        dismiss();
    }

    /**
     * Visibility hooks that subclasses override to return true for options they support.
     */
    protected boolean isImportOptionVisible() {
        return false;
    }

    protected boolean isExportOptionVisible() {
        return false;
    }

    protected boolean isSilpConfigVisible() {
        return false;
    }

    protected boolean isRemoveMeasurementsVisible() {
        return false;
    }


    /**
     * Immutable list entry: itemId drives the click dispatch, and title and description fill the
     * row.
     */
    protected class Item {
        private final int itemId;
        private final String title;
        private final String description;

        public int getItemId() {
            return itemId;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public Item(int itemId, String title, String description) {
            this.itemId = itemId;
            this.title = title;
            this.description = description;
        }
    }

    /**
     * getItemId returns the position, whereas Item.getItemId holds the option id used by
     * clickListener.
     */
    private class DataOptionsAdapter extends BaseAdapter {

        private List<Item> items = new ArrayList<Item>();
        private LayoutInflater mInflater;


        public DataOptionsAdapter() {
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(Item item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = items.get(position);

            // Text is set on both paths because a recycled row may have shown a different item.
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.data_dialog_list_row, parent, false);

                holder.title = (TextView) convertView.findViewById(R.id.data_dialog_list_row_title);
                holder.description = (TextView) convertView.findViewById(R.id.data_dialog_list_row_description);
                holder.title.setText(item.getTitle());
                holder.description.setText(item.getDescription());


                convertView.setTag(holder);
            } else {
                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.title.setText(item.getTitle());
                holder.description.setText(item.getDescription());
            }

            return convertView;
        }
    }

    private class ViewHolder {
        public TextView title;
        public TextView description;
    }
}
