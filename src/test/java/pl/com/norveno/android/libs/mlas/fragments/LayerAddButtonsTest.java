/*
 * Opens the main screen, then swaps the static context that AppFeatures reads its feature strings
 * from for a wrapper that answers "F" for the raster feature. It then opens the layer
 * configuration screen and checks that only the raster add button is hidden. The swap sits between
 * MainScreen.open and openLayers, so the layer screen is built while the wrapper is in place.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;

/**
 * With the raster feature switched off, the layer screen still offers adding vector and online layers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class LayerAddButtonsTest {

	@Test
	public void vectorAndOnlineAddShownWithoutRasters() throws Exception {
		MainScreen main = MainScreen.open();
		// The features are read from the app's strings: the raster one reads "F" (disabled).
		Field field = AppFeatures.class.getDeclaredField("appContext");
		field.setAccessible(true);
		// The field is static, hence the null receiver; the original context is kept so every
		// other lookup still reaches its real resources.
		Context app = (Context) field.get(null);
		Resources res = app.getResources();
		field.set(null, new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				// The replacement Resources reuses the original assets, display metrics and
				// configuration, so lookups it does not override behave like the app's own.
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String getString(int id) {
						// Only getString(int) is overridden; resource reads through other methods
						// are not redirected and keep their real values.
						return id == R.string.app_feature_rasters ? "F" : res.getString(id);
					}
				};
			}
		});
		MapLayerConfigActivity layers = main.openLayers();
		// Exactly one of the four add buttons is expected to be GONE; the vector, existing-vector
		// and online buttons must stay VISIBLE.
		assertEquals(View.GONE, layers.findViewById(R.id.rastersAdd).getVisibility());
		assertEquals(View.VISIBLE, layers.findViewById(R.id.vectorsAdd).getVisibility());
		assertEquals(View.VISIBLE, layers.findViewById(R.id.vectorsAddExisting).getVisibility());
		assertEquals(View.VISIBLE, layers.findViewById(R.id.onlineAdd).getVisibility());
	}
}
