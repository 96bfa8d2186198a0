package pl.com.norveno.android.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.forestinfo.ForestMap;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;

/**
 * Forest data in the project's data DB is drawn on the main screen's map with the styles of the
 * predefined forest layers (AMLProvider, AMLTileRenderer) once the settings screen reports the import.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VectorFeaturesDrawnTest {

	@Test
	public void featuresDrawnWhereTheyAre() throws Exception {
		ForestMap forest = new ForestMap();
		MainScreen screen = forest.screen;
		// Back from the settings screen after a data import: the map drops its vector tiles and shows the data.
		screen.activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_menu_settings));
		Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
		shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK,
				new Intent().putExtra(SettingsActivity.BundleResultsTypes.DATA_IMPORTED.toString(), true));

		// The middles of subareas 7 and 9 (8 lies under the crosshair) and a point 80 m north of the features.
		PointF[] in = { forest.screenPointOf(7), forest.screenPointOf(9) };
		PointF out = screen.mapView.getMapComponent().getMapViewSettings().screenCoordsFromMapCoords(forest.center.x + 100, forest.center.y + 130);
		screen.waitFor(() -> {
			Bitmap drawn = screen.draw();
			int blank = drawn.getPixel((int) out.x, (int) out.y);
			return drawn.getPixel((int) in[0].x, (int) in[0].y) != blank && drawn.getPixel((int) in[1].x, (int) in[1].y) != blank;
		});
		// Both subareas in the fill of the layer's style, the point beside them not.
		Bitmap drawn = screen.draw();
		assertEquals(drawn.getPixel((int) in[0].x, (int) in[0].y), drawn.getPixel((int) in[1].x, (int) in[1].y));
		assertNotEquals(drawn.getPixel((int) out.x, (int) out.y), drawn.getPixel((int) in[0].x, (int) in[0].y));
	}
}
