package pl.com.norveno.android.apps.mlaspro;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The application on a device with writable external storage (Robolectric's default state is
 * "removed"), as the app needs for its projects.
 */
public class MountedStorageApplication extends MLasProApplication {

	@Override
	public void onCreate() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		super.onCreate();
	}
}
