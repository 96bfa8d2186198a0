/*
 * Builds a style preview with a red square point rule, shows it as a line preview, then switches
 * the same rule to the point type and renders the view into a bitmap. The check is that the switch
 * takes effect on a view that is already attached and drawn. Native graphics mode makes Canvas
 * drawing produce real pixels, so the colour can be read back.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Rule;

/** A style preview shown on screen and then switched to another layer type draws the new type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StyleGeometryPreviewTest {

	@Test
	public void previewSwitchedToPointDrawsThePoint() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		StyleGeometryPreview preview = new StyleGeometryPreview(activity, null);
		Rule rule = new Rule();
		PointSymbolizer point = new PointSymbolizer("ambony", 0, Float.MAX_VALUE);
		point.setPointStyle(PointSymbolizer.Marks.SQUARE);
		point.setPointColor(Color.RED);
		point.setPointSize(20, null);
		rule.addPointSymbolizer(point);
		// The first setPreview happens before the view is attached, and the looper is idled after
		// attaching, so the later switch hits a view that has already laid out.
		preview.setPreview(LayerVector.LayerVectorType.LINE, rule);
		activity.setContentView(preview);
		shadowOf(Looper.getMainLooper()).idle();

		preview.setPreview(LayerVector.LayerVectorType.POINT, rule);
		shadowOf(Looper.getMainLooper()).idle();
		// A 512 x 256 bitmap has its centre at (256, 128); the assertion expects the red square
		// mark to cover that centre pixel.
		Bitmap bitmap = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
		preview.draw(new Canvas(bitmap));
		assertEquals(Color.RED, bitmap.getPixel(256, 128));
	}
}
