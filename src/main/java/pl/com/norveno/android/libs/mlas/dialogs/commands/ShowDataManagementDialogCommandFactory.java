/*
 * Builds a Command from untyped arguments whose meaning each implementation defines.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import pl.com.norveno.android.libs.commons.commands.Command;

public interface ShowDataManagementDialogCommandFactory {
	Command createCommand(Object... args);
}
