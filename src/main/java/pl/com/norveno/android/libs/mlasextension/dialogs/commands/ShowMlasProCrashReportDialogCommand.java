/*
 * Displays the base library's crash report dialog. A nested factory creates the command from a
 * fragment manager supplied as the first vararg.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.FragmentManager;

import pl.com.norveno.android.libs.mlas.dialogs.CrashReportDialog;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;

public class ShowMlasProCrashReportDialogCommand extends
		ShowCrashReportDialogCommand {

	public static final ShowCrashReportDialogCommandFactory FACTORY = new ShowMlasProCrashReportDialogCommand.Factory();

	public ShowMlasProCrashReportDialogCommand(FragmentManager fragmentManager) {
		super(fragmentManager);

	}

	@Override
	public void executeCommand() {
		CrashReportDialog crashDialog = new CrashReportDialog();
		// The dialog is shown under the base crash dialog's tag without first looking up or
		// removing an existing one.
		crashDialog.show(fragmentManager, CrashReportDialog.TAG);

	}	

	private static class Factory implements
			ShowCrashReportDialogCommandFactory {

		@Override
		public ShowMlasProCrashReportDialogCommand createCommand(
				Object... args) {
			// The first argument is cast to FragmentManager, so a missing or differently typed
			// argument throws an exception.
			return new ShowMlasProCrashReportDialogCommand(
					(FragmentManager) args[0]);
		}
	}
}
