/*
 * Running the command starts ImportDataActivity for a result, passing the project URI and an
 * update-only flag as extras. The result returns to the launching activity's onActivityResult with
 * request code DataDialog.IMPORT_DATA_TASK_CODE. Instances come from the constructor or from
 * FACTORY, which unpacks Activity, String and Boolean varargs in that order.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.activities.ImportDataActivity;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;

public class ShowDataManagementDialogCommand implements Command {

    public static final ShowDataManagementDialogCommandFactory FACTORY = new Factory();

    /**
     * Typed as Context, but the constructor always stores an Activity, which is what lets the cast
     * in showImportDataDialog succeed.
     */
    protected final Context activityContext;
    protected final String projectUri;
    protected final FragmentManager fragmentManager;
    protected final boolean isUpdate;

    public ShowDataManagementDialogCommand(Activity androidActivity, String projectUri, boolean isUpdate) {
        this.activityContext = androidActivity;
        this.fragmentManager = androidActivity.getFragmentManager();
        this.projectUri = projectUri;
        this.isUpdate = isUpdate;
    }

    @Override
    public void executeCommand() {
        showImportDataDialog();
    }

    private void showImportDataDialog() {
        Intent importIntent = new Intent(activityContext, ImportDataActivity.class);
        // The extra names are plain literals, so the receiving activity must read exactly
        // "onlyUpdate" and "selectedFile".
        importIntent.putExtra("onlyUpdate", isUpdate);
        importIntent.putExtra("selectedFile", projectUri);
        ((Activity)activityContext).startActivityForResult(importIntent, DataDialog.IMPORT_DATA_TASK_CODE);
    }


    private static class Factory implements ShowDataManagementDialogCommandFactory {

        @Override
        public ShowDataManagementDialogCommand createCommand(Object... args) {
            // A null third argument throws NullPointerException when it is unboxed to boolean, and
            // wrong types throw ClassCastException.
            return new ShowDataManagementDialogCommand((Activity) args[0], (String) args[1], (Boolean)args[2]);
        }
    }

}
