package pl.com.norveno.android.libs.forestinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.forestinfo.activities.ForestInfoActivity;

/**
 * From the map: the forest info tool of the main toolbar, a tap on a subarea, and its information screen on
 * the project's data; first the tool of the context ring at another subarea.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class ForestInfoFromMapTest {

	@Test
	public void tappedSubareaShowsItsInformation() throws Exception {
		ForestMap f = new ForestMap();
		// From the map's context ring: the tool runs once at the pressed point.
		LocalBroadcastManager.getInstance(f.screen.activity).sendBroadcast(
				new Intent("forrest:forestInfo").putExtra("centerPoint", f.screenPointOf(9)));
		f.screen.waitFor(() -> shadowOf(f.screen.activity).peekNextStartedActivity() != null);
		assertEquals(9, shadowOf(f.screen.activity).getNextStartedActivity().getIntExtra("key_arod_id", 0));
		f.screen.waitFor(() -> f.screen.mapView.getMapToolExecutor().getExecutingCustomTool() == null);

		// From the main toolbar's forest tools: a tap on a subarea.
		ForestInfoActivity info = f.openForestInfo(7);
		assertEquals("Taksacja (123 a)", info.getActionBar().getTitle().toString());
		assertEquals("D-STAN", ((TextView) info.findViewById(R.id.forestinfo_inventory_subarea_area_type)).getText().toString());

		// The context ring's tool while the toolbar's runs: it takes over and shows the pressed subarea.
		LocalBroadcastManager.getInstance(f.screen.activity).sendBroadcast(
				new Intent("forrest:forestInfo").putExtra("centerPoint", f.screenPointOf(8)));
		f.screen.waitFor(() -> shadowOf(f.screen.activity).peekNextStartedActivity() != null);
		assertEquals(8, shadowOf(f.screen.activity).getNextStartedActivity().getIntExtra("key_arod_id", 0));
	}
}
