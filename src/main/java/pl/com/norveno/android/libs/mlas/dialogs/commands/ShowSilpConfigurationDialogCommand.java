/*
 * Each execution adds a fresh SilpConnectionDialog to the given FragmentManager under
 * SilpConnectionDialog.TAG.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.dialogs.SilpConnectionDialog;

public class ShowSilpConfigurationDialogCommand implements Command {

	private final FragmentManager fragmentManager;

	public ShowSilpConfigurationDialogCommand(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	@Override
	public void executeCommand() {
		SilpConnectionDialog listDialog = new SilpConnectionDialog();
		FragmentTransaction trans = fragmentManager.beginTransaction();
		trans.add(listDialog, SilpConnectionDialog.TAG);
		// commitAllowingStateLoss lets the add go through even after the activity has saved its
		// state, where commit() would throw IllegalStateException. In that case the added dialog
		// may be missing after a restore.
		trans.commitAllowingStateLoss();
	}

}
