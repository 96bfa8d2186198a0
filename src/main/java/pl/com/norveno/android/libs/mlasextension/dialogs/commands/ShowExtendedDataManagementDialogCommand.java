/*
 * Opens the extended data management dialog for a project URI and registers it under the base data
 * dialog's tag. A factory builds the command from an activity, a URI string and an update flag.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.Activity;
import android.app.FragmentTransaction;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.DataExtendedDialog;

public class ShowExtendedDataManagementDialogCommand extends
		ShowDataManagementDialogCommand {

	public final static ShowDataManagementDialogCommandFactory FACTORY = new ShowExtendedDataManagementDialogCommand.Factory();

	public ShowExtendedDataManagementDialogCommand(
			Activity fragmentActivity, String uri,
			boolean isUpdate) {
		super(fragmentActivity, uri, isUpdate);
	}

	@Override
	public void executeCommand() {
		DataExtendedDialog dataDialog = new DataExtendedDialog();
		// The URI and update flag are handed to the fragment before the transaction that adds it
		// is committed.
		dataDialog.setProjectUri(projectUri, isUpdate);
		FragmentTransaction trans = fragmentManager.beginTransaction();
		trans.add(dataDialog, DataDialog.TAG);
		// Allowing state loss lets this run after the activity has saved its state, at the cost
		// that the added dialog may not be restored.
		trans.commitAllowingStateLoss();

	}

	private static class Factory implements
			ShowDataManagementDialogCommandFactory {

		@Override
		public ShowDataManagementDialogCommand createCommand(
				Object... args) {
			return new ShowExtendedDataManagementDialogCommand(
					(Activity) args[0], (String) args[1],
					(Boolean) args[2]);
		}

	}

}
