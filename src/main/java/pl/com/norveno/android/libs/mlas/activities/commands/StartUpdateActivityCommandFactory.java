package pl.com.norveno.android.libs.mlas.activities.commands;

import pl.com.norveno.android.libs.commons.commands.Command;

/**
 * Builds the command that opens the update screen; args[0] is the calling Activity.
 */
public interface StartUpdateActivityCommandFactory {
	Command createCommand(Object... args);
}
