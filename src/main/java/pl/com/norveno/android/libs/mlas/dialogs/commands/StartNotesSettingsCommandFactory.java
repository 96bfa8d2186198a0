/*
 * Builds a Command from zero or more Context values supplied by the caller.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.content.Context;

import pl.com.norveno.android.libs.commons.commands.Command;

public interface StartNotesSettingsCommandFactory {
	Command createCommand(Context... params);
}
