/*
 * Pins an activity to the orientation it shows now, and later puts back the orientation it
 * requested before. A static WeakHashMap keeps the prior value for each locked activity, so a
 * discarded activity can drop out of it. Both calls are synchronized on the class.
 */
package pl.com.norveno.android.libs.commons.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps an activity in its current orientation while a long task runs, so the task's activity is
 * not recreated underneath it. Unlocking restores the orientation the activity requested before
 * the first lock.
 */
public final class ScreenOrientationHelper {

	private static final Map<Activity, Integer> savedOrientations = new WeakHashMap<Activity, Integer>();

	private ScreenOrientationHelper() {
	}

	public static synchronized void lockScreenOrientation(Activity activity) {
		if (activity == null) {
			return;
		}
		// Only the first lock saves, so locking twice does not replace the prior value with the
		// locked one.
		if (!savedOrientations.containsKey(activity)) {
			savedOrientations.put(activity, activity.getRequestedOrientation());
		}
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		int orientation = activity.getResources().getConfiguration().orientation;
		int requested;
		// Landscape at ROTATION_270 gives REVERSE_LANDSCAPE; portrait at ROTATION_0 gives
		// PORTRAIT.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			requested = (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
					? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		} else {
			requested = (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_90)
					? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		activity.setRequestedOrientation(requested);
	}

	public static synchronized void unlockScreenOrientation(Activity activity) {
		if (activity == null) {
			return;
		}
		Integer saved = savedOrientations.remove(activity);
		// An activity that was never locked gets UNSPECIFIED.
		activity.setRequestedOrientation(saved != null ? saved : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
