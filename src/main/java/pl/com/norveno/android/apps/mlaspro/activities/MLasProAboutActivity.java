/*
 * Extends the base about screen so that tapping the license registration status view starts the
 * license activity through a command object. The click listener is attached in onCreate after the
 * base class has set up the screen.
 */
package pl.com.norveno.android.apps.mlaspro.activities;

import android.os.Bundle;
import android.view.View;

import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.apps.mlaspro.activities.commands.StartAppLicenseActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.AppAboutActivity;

public class MLasProAboutActivity extends AppAboutActivity {

	private View showLicenseInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Looked up only after super.onCreate, which is where the base activity is expected to set
		// the layout that contains this view.
		showLicenseInfo = findViewById(R.id.app_about_app_license_registration_status);

		showLicenseInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAppLicenseActivity();
			}
		});
	}

	private void showAppLicenseActivity() {
		// A new command is built for each click, with this activity as its context.
		new StartAppLicenseActivityCommand(this).executeCommand();
	}
}
