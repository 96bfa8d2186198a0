package pl.com.norveno.android.libs.mlas.activities.commands;

import android.app.Activity;
import android.content.Intent;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.activities.AppAboutActivity;

/**
 * Opens the about screen from the given activity.
 */
public class StartAppAboutActivityCommand implements Command {

	public static final StartAppAboutActivityCommandFactory FACTORY = new Factory();

	protected final Activity activity;

	public StartAppAboutActivityCommand(Activity activity) {
		this.activity = activity;
	}

	protected Class<? extends Activity> getAboutActivityClass() {
		return AppAboutActivity.class;
	}

	@Override
	public void executeCommand() {
		activity.startActivity(new Intent(activity, getAboutActivityClass()));
	}

	private static class Factory implements StartAppAboutActivityCommandFactory {
		@Override
		public StartAppAboutActivityCommand createCommand(Object... args) {
			return new StartAppAboutActivityCommand((Activity) args[0]);
		}
	}
}
