/*
 * Update-screen command for the Pro build; it adds nothing to its base but a factory through which
 * shared code creates it.
 */
package pl.com.norveno.android.apps.mlaspro.activities.commands;

import android.app.Activity;

import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;

/**
 * Opens the update screen for the Pro build.
 */
public class StartMLasProUpdateActivityCommand extends StartUpdateActivityCommand {

	public static final StartUpdateActivityCommandFactory FACTORY = new Factory();

	public StartMLasProUpdateActivityCommand(Activity activity) {
		super(activity);
	}

	private static class Factory implements StartUpdateActivityCommandFactory {
		@Override
		public StartMLasProUpdateActivityCommand createCommand(Object... args) {
			// args[0] must be an Activity; further arguments are ignored.
			return new StartMLasProUpdateActivityCommand((Activity) args[0]);
		}
	}
}
