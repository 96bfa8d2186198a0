package pl.com.norveno.android.apps.mlaspro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.robolectric.Robolectric;

import pl.com.norveno.android.apps.mlaspro.activities.MLasProMainActivity;
import pl.com.norveno.android.mapview.MapView;

/**
 * Test helper: the main screen as the start opens it (behind the licence screen), with its map
 * loaded. Tests that use it run with {@link MountedStorageApplication}.
 */
public final class MainScreen {

	public final MLasProMainActivity activity;
	public final MapView mapView;

	private MainScreen(MLasProMainActivity activity) {
		this.activity = activity;
		this.mapView = (MapView) activity.findViewById(R.id.geo_main_mapView);
	}

	public static MainScreen open() throws InterruptedException {
		MainScreen screen = new MainScreen(Robolectric.buildActivity(MLasProMainActivity.class).setup().get());
		screen.waitFor(() -> screen.mapView.isInitialized());
		return screen;
	}

	/** Draws the map view as the screen would, into a bitmap of its size. */
	public Bitmap draw() {
		Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
		mapView.draw(new Canvas(bitmap));
		return bitmap;
	}

	public interface Condition {
		boolean holds();
	}

	/** Runs the main looper until the condition holds (map tools and loaders use their own threads). */
	public void waitFor(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("condition not reached", condition.holds());
	}
}
