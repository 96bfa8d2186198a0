package pl.com.norveno.android.mapview.maptools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;

/**
 * The measure tools started from the toolbar take the tapped points and show the length of
 * the line, and the area of the polygon, in the chosen units.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureMapToolTest {

	private MainScreen screen;
	private long time = SystemClock.uptimeMillis();

	@Test
	public void measuresLineAndArea() throws Exception {
		screen = MainScreen.open();
		MapComponent map = screen.mapView.getMapComponent();
		// A map scale of about 2.6 m per pixel, so 100 m is about 38 px on the test screen.
		map.setMapExtent(new pl.com.norveno.android.libs.mapdata.geo.MapExtent(500000, 500000, 500400, 500400), -1);
		MapPoint c = map.getMapCenter();

		AppProperties.getInstance().setMeasurementLengthUnit("METER");
		String line = measure("mapView:startMeasureLine", new double[][] { { c.x, c.y }, { c.x + 100, c.y } });
		// PL-1992 shrinks distances by about 0.07% near its central meridian: 100 m on the grid is about 100.1 m.
		assertEquals(100.0, number(line, "m"), 0.5);

		AppProperties.getInstance().setMeasurementAreaUnit("SQ_METER");
		String area = measure("mapView:startMeasureArea",
				new double[][] { { c.x, c.y }, { c.x + 100, c.y }, { c.x + 100, c.y + 100 }, { c.x, c.y + 100 } });
		// Above the area: the length of the line drawn through the points (three sides here).
		assertEquals(300.0, number(area.split("\n")[0], "m"), 1.5);
		assertEquals(10000.0, number(area.split("\n")[1], "m²"), 50);
	}

	private String measure(String action, double[][] points) throws Exception {
		LocalBroadcastManager.getInstance(screen.activity).sendBroadcast(new Intent(action));
		screen.waitFor(() -> screen.mapView.getMapToolExecutor().getExecutingCustomTool() instanceof MeasureMapTool);
		MeasureMapTool tool = (MeasureMapTool) screen.mapView.getMapToolExecutor().getExecutingCustomTool();
		for (double[] p : points) {
			PointF s = screen.mapView.getMapComponent().getMapViewSettings().screenCoordsFromMapCoords(p[0], p[1]);
			time += 1000;
			screen.mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, s.x, s.y, 0));
			screen.mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, s.x, s.y, 0));
			screen.waitFor(() -> true);
		}
		screen.draw();
		Field panel = MeasureMapTool.class.getDeclaredField("infoPanel");
		panel.setAccessible(true);
		String text = ((OnScreenInfoPanel) panel.get(tool)).getTextToDraw();
		tool.finish();
		screen.waitFor(() -> screen.mapView.getMapToolExecutor().getExecutingCustomTool() == null);
		return text;
	}

	private static double number(String text, String unit) {
		Matcher m = Pattern.compile("([0-9]+[.,][0-9]+) " + Pattern.quote(unit) + "(\\s|$)").matcher(text);
		assertTrue(text, m.find());
		return Double.parseDouble(m.group(1).replace(',', '.'));
	}
}
