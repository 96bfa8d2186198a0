/*
 * Shows the server login credentials dialog through a single fragment transaction. A factory
 * builds the command from a fragment manager passed as the first argument.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.ServerLoginCredentialsDialog;

public class ShowExtLoginCredentialsDialogCommand extends
		ShowLoginCredentialsDialogCommand {

	public final static ShowLoginCredentialsDialogCommandFactory FACTORY = new ShowExtLoginCredentialsDialogCommand.Factory();

	public ShowExtLoginCredentialsDialogCommand(
			FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public void executeCommand() {
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		Fragment fragment = fragmentManager
				.findFragmentByTag(ServerLoginCredentialsDialog.TAG);
		// The old instance is removed in the same transaction as the add, so repeated calls leave
		// one dialog under this tag instead of stacking copies.
		if (fragment != null) {
			fragmentTransaction.remove(fragment);
		}
		ServerLoginCredentialsDialog dialog = new ServerLoginCredentialsDialog();
		fragmentTransaction
				.add(dialog, ServerLoginCredentialsDialog.TAG);
		// Plain commit throws if the activity has already saved its state, unlike the
		// commitAllowingStateLoss used by the data management commands.
		fragmentTransaction.commit();
	}

	private static class Factory implements
			ShowLoginCredentialsDialogCommandFactory {
		@Override
		public ShowLoginCredentialsDialogCommand createCommand(Object... args) {
			// args[0] must be a FragmentManager; an empty array or another type throws an
			// exception here.
			return new ShowExtLoginCredentialsDialogCommand(
					(FragmentManager) args[0]);
		}
	}
}
