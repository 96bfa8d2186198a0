/*
 * Shows the no-activity warning as a dialog fragment under its TAG, doing the removal and the
 * addition in one fragment transaction.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;

/**
 * Shows {@link NoActivityForIntentDialog} for the given external actions, replacing an earlier one.
 */
public class ShowNoActivityForIntentDialogCommand implements Command {

	private final FragmentManager fragmentManager;
	private final NoActivityForIntentDialog.ExternalIntents[] externalIntents;

	public ShowNoActivityForIntentDialogCommand(FragmentManager fragmentManager,
			NoActivityForIntentDialog.ExternalIntents[] externalIntents) {
		this.fragmentManager = fragmentManager;
		this.externalIntents = externalIntents;
	}

	@Override
	public void executeCommand() {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// Removing an earlier dialog with this tag in the same transaction keeps a second call
		// from stacking a second warning on the first.
		Fragment fragment = fragmentManager.findFragmentByTag(NoActivityForIntentDialog.TAG);
		if (fragment != null) {
			transaction.remove(fragment);
		}
		transaction.add(NoActivityForIntentDialog.newInstance(externalIntents), NoActivityForIntentDialog.TAG);
		// commitAllowingStateLoss lets the command run after the activity has saved its state,
		// where commit would throw; the dialog may then be lost on restore.
		transaction.commitAllowingStateLoss();
	}
}
