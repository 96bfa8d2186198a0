/*
 * An about-screen command that differs from its base only in the activity it names; FACTORY lets
 * shared code create it without referring to this class.
 */
package pl.com.norveno.android.apps.mlaspro.activities.commands;

import android.app.Activity;

import pl.com.norveno.android.apps.mlaspro.activities.MLasProAboutActivity;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;

/**
 * Opens the Pro about screen (with the licence registration status).
 */
public class StartMLasProAboutActivityCommand extends StartAppAboutActivityCommand {

	public static final StartAppAboutActivityCommandFactory FACTORY = new Factory();

	public StartMLasProAboutActivityCommand(Activity activity) {
		super(activity);
	}

	@Override
	protected Class<? extends Activity> getAboutActivityClass() {
		return MLasProAboutActivity.class;
	}

	private static class Factory implements StartAppAboutActivityCommandFactory {
		@Override
		public StartMLasProAboutActivityCommand createCommand(Object... args) {
			// args[0] must be an Activity: another type throws ClassCastException and no arguments
			// throw ArrayIndexOutOfBoundsException; further arguments are ignored.
			return new StartMLasProAboutActivityCommand((Activity) args[0]);
		}
	}
}
