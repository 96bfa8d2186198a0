package pl.com.norveno.android.libs.mlas.activities.commands;

import android.app.Activity;
import android.content.Intent;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.activities.UpdateActivity;

/**
 * Opens the application update screen from the given activity.
 */
public class StartUpdateActivityCommand implements Command {

	public static final StartUpdateActivityCommandFactory FACTORY = new Factory();

	protected final Activity activity;

	public StartUpdateActivityCommand(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void executeCommand() {
		activity.startActivity(new Intent(activity, UpdateActivity.class));
	}

	private static class Factory implements StartUpdateActivityCommandFactory {
		@Override
		public StartUpdateActivityCommand createCommand(Object... args) {
			return new StartUpdateActivityCommand((Activity) args[0]);
		}
	}
}
