/*
 * Opens the notes settings dialog fragment from the context given at construction; the factory
 * passes its first Context argument to the constructor.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.app.Activity;
import android.content.Context;

import pl.com.norveno.android.apps.mlaspro.dialog.NotesSettingsDialogFragment;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartNotesSettingsCommandFactory;

public class StartMlasProNotesSettingsCommand extends StartNotesSettingsCommand {

	public final static StartNotesSettingsCommandFactory FACTORY = new StartMlasProNotesSettingsCommand.Factory();
	public final static String FILE_MIME_TYPE = "application/zip";

	public StartMlasProNotesSettingsCommand(Context appContext) {
		super(appContext);
	}

	@Override
	public void executeCommand() {
		NotesSettingsDialogFragment dialogFragment = new NotesSettingsDialogFragment();
		// The stored context is cast to Activity to reach its fragment manager, so an application
		// or other non-activity context throws ClassCastException here.
		dialogFragment.show(((Activity) context).getFragmentManager(), "dialogFragment");

	}

	private static class Factory implements
			StartNotesSettingsCommandFactory {

		@Override
		public StartNotesSettingsCommand createCommand(Context... args) {
			// An empty args array throws an index exception here; any elements after the first are
			// ignored.
			return new StartMlasProNotesSettingsCommand(args[0]);
		}

	}
}
