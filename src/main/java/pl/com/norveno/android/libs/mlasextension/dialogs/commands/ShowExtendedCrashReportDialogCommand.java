/*
 * Shows the base library's crash report dialog and exposes a factory that builds the command from
 * a fragment manager given as its first argument.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.FragmentManager;

import pl.com.norveno.android.libs.mlas.dialogs.CrashReportDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;

public class ShowExtendedCrashReportDialogCommand extends
		ShowCrashReportDialogCommand {

	public static final ShowCrashReportDialogCommandFactory FACTORY = new ShowExtendedCrashReportDialogCommand.Factory();

	public ShowExtendedCrashReportDialogCommand(FragmentManager fragmentManager) {
		super(fragmentManager);

	}

	@Override
	public void executeCommand() {
		CrashReportDialog crashDialog = new CrashReportDialog();
		// show() adds and commits the fragment in one step; no earlier dialog under this tag is
		// removed first.
		crashDialog.show(fragmentManager, CrashReportDialog.TAG);

	}

	private static class Factory implements
			ShowCrashReportDialogCommandFactory {

		@Override
		public ShowExtendedCrashReportDialogCommand createCommand(
				Object... args) {
			// An empty args array or a first element that is not a FragmentManager throws here.
			return new ShowExtendedCrashReportDialogCommand(
					(FragmentManager) args[0]);
		}
	}
}
