/*
 * Starts AppLicenseActivity from whatever context it was given.
 */
package pl.com.norveno.android.apps.mlaspro.activities.commands;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.commons.commands.Command;

/**
 * Opens the licence screen.
 */
public class StartAppLicenseActivityCommand implements Command {

	protected final Context context;

	public StartAppLicenseActivityCommand(Context context) {
		this.context = context;
	}

	@Override
	public void executeCommand() {
		Intent intent = new Intent(context, AppLicenseActivity.class);
		// Starting an activity from a context that is not an Activity, such as the application
		// context, needs FLAG_ACTIVITY_NEW_TASK, or Android throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
