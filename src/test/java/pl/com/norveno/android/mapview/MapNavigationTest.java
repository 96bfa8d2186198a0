package pl.com.norveno.android.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.mapview.maptools.MapToolExecutor;
import pl.com.norveno.android.mapview.maptools.NavigationMapTool;
import pl.com.norveno.android.mapview.maptools.PanScreenTool;
import pl.com.norveno.android.mapview.maptools.ZoomTouchScreenTool;
import pl.com.norveno.android.mapview.views.MapViewMagnifier;

/**
 * On the main screen, the volume key zooms in one scale level and a one-finger drag pans the
 * map with the finger; each changes the shown extent. A slow drag in the magnifier pans the map by
 * the finger's way divided by the magnification. A recycled tool executor starts no queued tool.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class MapNavigationTest {

	@Test
	public void zoomAndPanChangeTheExtent() throws Exception {
		final MainScreen screen = MainScreen.open();
		final MapComponent map = screen.mapView.getMapComponent();
		final int scale = map.getScaleIndex();

		screen.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		screen.waitFor(() -> map.getScaleIndex() == scale + 1
				&& screen.mapView.getMapToolExecutor().getExecutingNavigationTool() == null);

		MapPoint before = new MapPoint(map.getMapCenter().x, map.getMapCenter().y);
		double resolution = map.getMapViewSettings().getMapReferenceSystem().getScaleResolution(map.getScaleIndex());
		long t = SystemClock.uptimeMillis();
		screen.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		screen.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 140, 260, 0));
		// The finger rests before it is lifted, so the drag ends without a fling.
		screen.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 140, 260, 0));
		screen.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 140, 260, 0));
		screen.waitFor(() -> screen.mapView.getMapToolExecutor().getExecutingNavigationTool() == null);

		MapPoint after = map.getMapCenter();
		// The content follows the finger: 40 px right and 60 px down move the centre left and up.
		assertEquals(before.x - 40 * resolution, after.x, resolution);
		assertEquals(before.y + 60 * resolution, after.y, resolution);
		assertTrue(screen.mapView.isInitialized());

		// A slow drag in the magnifier, 2x: 6 px start the pan, then the finger creeps on 1 px
		// per move event up to 16 px, which are 8 px of the map.
		MapViewMagnifier magnifier = screen.mapView.getMagnifier();
		magnifier.setMagnification(MapViewMagnifier.Magnification.TWO_TIMES);
		View zone = magnifier.findViewById(R.id.map_view_magnifier_magnifier_zone);
		before = new MapPoint(map.getMapCenter().x, map.getMapCenter().y);
		t = SystemClock.uptimeMillis();
		zone.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		for (int x = 56; x <= 66; x++) {
			zone.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 50, 0));
		}
		zone.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 66, 50, 0));
		screen.waitFor(() -> screen.mapView.getMapToolExecutor().getExecutingNavigationTool() == null);
		assertEquals(before.x - 8 * resolution, map.getMapCenter().x, resolution);

		// Recycling an executor during a pan with a zoom queued after it starts no zoom.
		MapToolExecutor executor = new MapToolExecutor(screen.mapView, map, "test");
		executor.executeNavigationTools(new NavigationMapTool[] {
				new PanScreenTool(new Point(0, 0), new Point(0, 0), 1), new ZoomTouchScreenTool(1) });
		executor.recycle();
		assertNull("a queued tool ran after recycle", executor.getExecutingNavigationTool());
	}
}
