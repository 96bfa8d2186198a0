package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.app.Activity;

/**
 * A measurement task that can be handed to a recreated activity.
 */
public interface MeasureMngCommonTask {
	void updateContext(Activity activity, MeasureMngTaskFeedback measureMngFeedback);
}
