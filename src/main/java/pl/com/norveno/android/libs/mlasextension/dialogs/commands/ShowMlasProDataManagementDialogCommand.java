/*
 * Builds an extended data management dialog and gives it an arguments bundle that sets three
 * boolean flags to true. It then attaches the dialog under the base data dialog's tag with a
 * commit that tolerates saved state. The factory reads an activity, a project URI string and an
 * update flag, in that order.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.DataExtendedDialog;

/**
 * Like the extended data management command, but passes arguments that turn on both import
 * options and the export of surveys to the server.
 */
public class ShowMlasProDataManagementDialogCommand extends
		ShowDataManagementDialogCommand {

	public final static ShowDataManagementDialogCommandFactory FACTORY = new ShowMlasProDataManagementDialogCommand.Factory();

	public ShowMlasProDataManagementDialogCommand(Activity fragmentActivity,
			String uri, boolean isUpdate) {
		super(fragmentActivity, uri, isUpdate);
	}

	@Override
	public void executeCommand() {
		DataExtendedDialog dataDialog = new DataExtendedDialog();
		Bundle bundle = new Bundle();
		// These two keys are plain string literals, not constants, so the compiler will not catch
		// a mismatch with the keys the dialog reads; only the export key uses the dialog's own
		// constant.
		bundle.putBoolean("dataImportVisibilityKey", true);
		bundle.putBoolean("dataSilpImportVisibilityKey", true);		
		bundle.putBoolean(DataExtendedDialog.DATA_EXPORT_EXPORT_TO_SERVER_KEY, true);
		// Fragment.setArguments refuses a fragment that is already active, so this call must come
		// before the add below.
		dataDialog.setArguments(bundle);
		dataDialog.setProjectUri(projectUri, isUpdate);
		FragmentTransaction trans = fragmentManager.beginTransaction();
		trans.add(dataDialog, DataDialog.TAG);
		// State loss is tolerated, so this works after the activity saved its state, but the
		// dialog may then not survive a restore.
		trans.commitAllowingStateLoss();
	}


	private static class Factory implements
			ShowDataManagementDialogCommandFactory {

		@Override
		public ShowDataManagementDialogCommand createCommand(Object... args) {
			// A null third argument throws on unboxing, and fewer than three arguments throw an
			// index exception.
			return new ShowMlasProDataManagementDialogCommand(
					(Activity) args[0], (String) args[1], (Boolean) args[2]);
		}

	}

}
