/*
 * Holds a Context in a Command. Its FACTORY, unlike the Object-typed ones, takes Context varargs
 * and uses only the first.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.content.Context;

import pl.com.norveno.android.libs.commons.commands.Command;

public class StartNotesSettingsCommand implements Command {

	public static final StartNotesSettingsCommandFactory FACTORY = new Factory();

	protected final Context context;

	public StartNotesSettingsCommand(Context appContext) {
		context = appContext;
	}
	
	@Override
	public void executeCommand() {
	}

	private static class Factory implements StartNotesSettingsCommandFactory {

		@Override
		public StartNotesSettingsCommand createCommand(Context... params) {
			// An empty params array throws ArrayIndexOutOfBoundsException.
			return new StartNotesSettingsCommand(params[0]);
		}
	}

}
