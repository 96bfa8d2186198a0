/*
 * Opens the main screen, picks the layers menu item and builds the layer screen from the intent it
 * started. It then picks "from Dropbox" in the add popup and checks that the Dropbox picker
 * fragment is shown. A pause and resume of the screen stands for coming back from a sign-in. After
 * that the picker's file list must be empty, the "tMap" preferences must hold no "ACCESS_SECRET",
 * and the layer screen must not be finishing.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.R;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;

/**
 * "from Dropbox" in the layer screen opens the Dropbox file picker; with no Dropbox account signed in
 * (the stand-in never signs in) it lists nothing, stores no token, and the screen goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class DropboxNotSignedInTest {

	@Test
	public void dropboxPickerWithoutSignIn() throws Exception {
		MainScreen main = MainScreen.open();
		main.activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_menu_layers));
		// Skips any other activities started before the layer screen; the loop stops at the first
		// intent naming MapLayerConfigActivity.
		Intent next = shadowOf(main.activity).getNextStartedActivity();
		while (!MapLayerConfigActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(main.activity).getNextStartedActivity();
		}
		// Building from the started intent gives the layer screen the extras the main screen sent;
		// setup takes it through create, start and resume.
		ActivityController<MapLayerConfigActivity> screen = Robolectric.buildActivity(MapLayerConfigActivity.class, next).setup();
		MapLayerConfigActivity layers = screen.get();
		layers.findViewById(R.id.vectorsAdd).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the Dropbox item, as a tap on that entry
		// would do.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.vector_menu_add_from_dropbox));
		// Runs the fragment transaction at once, so the picker can be found by its tag on the next
		// line.
		layers.getFragmentManager().executePendingTransactions();
		GetFromDropboxDialog dropbox = (GetFromDropboxDialog) layers.getFragmentManager()
				.findFragmentByTag(GetFromDropboxDialog.class.getSimpleName());
		assertNotNull("Dropbox picker not shown", dropbox);
		// Back from the (never finished) sign-in.
		screen.pause().resume();
		main.waitFor(() -> true);
		ListView files = (ListView) dropbox.getView().findViewById(R.id.files);
		// An adapter never set counts as zero rows, the same as an empty one.
		assertEquals(0, files.getAdapter() == null ? 0 : files.getAdapter().getCount());
		// Mode 0 is the private mode; a missing key gives the default null.
		assertNull(layers.getSharedPreferences("tMap", 0).getString("ACCESS_SECRET", null));
		assertFalse(layers.isFinishing());
	}
}
