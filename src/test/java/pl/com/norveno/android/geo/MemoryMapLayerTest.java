/*
 * Draws a one-row text layer whose row is selected onto a 512 x 512 bitmap using native graphics,
 * then scans every pixel for pure red. The normal style fills white and the selection style fills
 * red, so a red pixel can only come from the selection style.
 */
package pl.com.norveno.android.geo;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.vividsolutions.jts.geom.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.TextSymbolizer;

/** A selected row of a text layer with a selection style is drawn with that style. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemoryMapLayerTest {

	/**
	 * Both styles are built here and differ only in fill colour, which keeps the scan's result
	 * tied to which style was used.
	 */
	private static TextSymbolizer label(int color) {
		TextSymbolizer label = new TextSymbolizer("opisy", 0, Float.MAX_VALUE);
		label.setLabelContent(new LabelContent());
		label.setLabelFontSize(30f);
		label.setLabelFillColor(color);
		return label;
	}

	@Test
	public void selectedTextRowIsDrawnWithSelectionStyle() {
		DeviceMemoryClass.initInstance(RuntimeEnvironment.getApplication());
		MapViewSettings settings = new MapViewSettings(new MapViewSettings(160, null, 512, 512),
				MapViewSettings.getMapReferenceSystem(2180));
		// The map centre is the same point as the geometry added below, so the label is drawn
		// around the middle of the bitmap.
		settings.setMapCenterAndScaleIndex(500000, 400000, 10);
		MemoryMapLayer<Point, String> layer = new MemoryMapLayer<Point, String>(GeometryType.TEXT, label(Color.WHITE));
		layer.addSelectionStyle(label(Color.RED));
		layer.addGeometry(JtsGeometryHelper.createPoint(500000, 400000), "Ambona");
		// Row 0 is the only row, the one just added.
		layer.setRowSelected(0, true);

		Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		layer.draw(new Canvas(bitmap), settings);
		boolean red = false;
		// Whole ARGB values are compared, so only opaque pure red counts, and both loops stop at
		// the first match.
		for (int x = 0; x < 512 && !red; x++) {
			for (int y = 0; y < 512 && !red; y++) {
				red = bitmap.getPixel(x, y) == Color.RED;
			}
		}
		assertTrue("selected label not drawn", red);
	}
}
