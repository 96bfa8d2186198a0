package pl.com.norveno.android.libs.mapdata.projects;

import android.app.Activity;

/**
 * A project task (zip, unzip, copy, remove) that reports to the activity it is given; a
 * recreated activity is handed over with updateContext.
 */
public interface ProjectCommonTask {

	void updateContext(Activity activity);
}
