/*
 * Takes data shared into the app from outside, passes the incoming intent to
 * SharedGotoPointHandler.handleSharedData, then reopens the package's launch activity with a
 * "startMessage" error text added when no point was added, and finishes itself without a
 * transition animation.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.maptools.SharedGotoPointHandler;

public class ExternalInputHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final boolean pointAdded = SharedGotoPointHandler.handleSharedData(this,
				getIntent());
		final String packageName = getApplication().getPackageName();
		final Intent gotoMainIntent = getPackageManager()
				.getLaunchIntentForPackage(packageName);
		if (!pointAdded) {
			gotoMainIntent.putExtra("startMessage",
					getString(R.string.error_adding_shared_point));
		}
		gotoMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(gotoMainIntent);
		overridePendingTransition(0, 0);
		finish();
	}
}
