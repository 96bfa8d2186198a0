/*
 * Drives the main screen through adding a goto point by typed coordinates and checks the bearing
 * and distance text that the map shows for it. The test fixes the extent, types a point 300 m east
 * and 400 m north of the resulting centre, confirms the follow-up description dialog, waits for
 * one more goto object, selects it, draws the screen and reads the info panel text through private
 * fields. Helpers find the description dialog among the activity's fragments, read a field
 * anywhere up a class chain and pull a number out of the panel text.
 */
package pl.com.norveno.android.mapview.delegates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.widget.EditText;
import android.widget.TabHost;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.gotoobjects.GotoObjectEditDescriptionDialog;
import pl.com.norveno.android.libs.mlas.dialogs.gotoobjects.GotoPointAddCoordsDialog;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;

/**
 * A goto point typed in the project's coordinates (and its description confirmed), set as the
 * navigation target, shows its
 * bearing and distance from the map centre (no GPS fix) on the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GotoPointCoordsTest {

	@Test
	public void gotoPointShowsDistanceAndBearing() throws Exception {
		final MainScreen screen = MainScreen.open();
		MapComponent map = screen.mapView.getMapComponent();
		map.setMapExtent(new MapExtent(500000, 500000, 500400, 500400), -1);
		// The centre is read after the extent is set, so the typed offsets are relative to the
		// centre the map actually uses.
		MapPoint c = map.getMapCenter();
		final GotoObjectMapComponent gotos = map.getMapViewComponents().getComponent(GotoObjectMapComponent.class);
		// Counting first lets the later wait detect exactly one added object, whatever the project
		// already holds.
		final int before = gotos.getGotoObjectsCount();

		GotoPointAddCoordsDialog dialog = new GotoPointAddCoordsDialog();
		dialog.show(screen.activity.getFragmentManager(), "addCoords");
		// Showing a dialog fragment goes through a fragment transaction, so the dialog is polled
		// for rather than used right away.
		screen.waitFor(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		((TabHost) alert.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		// 300 m east and 400 m north of the map centre; as in PL-1992, X is the northing and Y the easting.
		((EditText) alert.findViewById(R.id.goto_point_add_coords_current_epsg_x)).setText(String.format(Locale.ENGLISH, "%.2f", c.y + 400));
		((EditText) alert.findViewById(R.id.goto_point_add_coords_current_epsg_y)).setText(String.format(Locale.ENGLISH, "%.2f", c.x + 300));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The new point's description is confirmed in the edit dialog that follows.
		screen.waitFor(() -> editDialog(screen) != null && editDialog(screen).getDialog() != null);
		((AlertDialog) editDialog(screen).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		screen.waitFor(() -> gotos.getGotoObjectsCount() == before + 1);

		List<MLasGotoObject> objects = gotos.getAllObjects();
		// The last object in the list is taken as the newly added point.
		MLasGotoObject point = objects.get(objects.size() - 1);
		gotos.setSelection(new MLasGotoObjectSelection(point.gotoObjectId, point.type));
		screen.waitFor(() -> true);
		screen.draw();

		Object manager = field(screen.mapView, "gotoPointGUIManager");
		Object infoPanel = field(manager, "gotoPointInfoPanel");
		String text = ((OnScreenInfoPanel) field(infoPanel, "gotoPointPanel")).getTextToDraw();
		// Bearing from north for 300 m east and 400 m north: atan(300 / 400) gives 36.87 degrees.
		assertEquals(36.87, number(text, "Azymut: ([0-9]+[.,][0-9]+)°"), 0.5);
		// Distance: sqrt(300² + 400²) = 500 m.
		assertEquals(500.0, number(text, "Odległość: ([0-9]+[.,][0-9]+) m"), 1.5);
	}

	/**
	 * Returns the first attached description dialog, or null while none is attached yet, which
	 * keeps the wait above polling.
	 */
	private static GotoObjectEditDescriptionDialog editDialog(MainScreen screen) {
		for (Fragment f : screen.activity.getFragmentManager().getFragments()) {
			if (f instanceof GotoObjectEditDescriptionDialog) {
				return (GotoObjectEditDescriptionDialog) f;
			}
		}
		return null;
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField sees only fields declared by that exact class, so the loop walks up the
		// superclasses before giving up.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static double number(String text, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(text);
		// The whole text is the failure message, so a mismatch shows what the panel said; a
		// decimal comma is turned into a point before parsing.
		assertTrue(text, m.find());
		return Double.parseDouble(m.group(1).replace(',', '.'));
	}
}
