/*
 * Checks rangefinder pairing through Robolectric's Bluetooth shadow. The adapter is turned off
 * before the settings row is tapped, so the app first offers to enable Bluetooth. Accepting that
 * offer must turn the adapter on, show the rangefinder dialog and start discovery. A faked
 * discovery broadcast then adds one named device to the dialog's list. Tapping that entry must
 * store its address in AppProperties.
 */
package pl.com.norveno.android.libs.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.tapSettingsRow;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.libs.mlas.dialogs.RangefinderDialog;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Settings → rangefinder with Bluetooth off offers to turn it on; once on, the rangefinder dialog
 * searches, lists the rangefinder that discovery finds and saves the address the user taps. The radio
 * is Robolectric's Bluetooth shadow (no device here); the reading of a paired rangefinder is not run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class RangefinderPairingTest {

	@Test
	public void rangefinderFoundByDiscoveryIsSavedWhenTapped() throws Exception {
		MainScreen main = MainScreen.open();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		MLasProSettingsActivity settings = main.openSettings();

		tapSettingsRow(settings, 19);
		// The offer is read as the latest shown alert dialog, so no other alert may be opened
		// between the tap and this line.
		AlertDialog turnOn = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no offer to turn Bluetooth on", turnOn);
		turnOn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button alone must turn the shadow adapter on, because no system Bluetooth
		// prompt runs here.
		assertTrue(adapter.isEnabled());
		DialogFragment dialog = (DialogFragment) settings.getFragmentManager().findFragmentByTag("dialog");
		assertTrue("rangefinder dialog not shown", dialog instanceof RangefinderDialog);
		assertTrue(adapter.isDiscovering());

		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("Dalmierz");
		// Stands in for discovery: the ACTION_FOUND broadcast carries the named device, which the
		// dialog's receiver should add to its list.
		settings.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) dialog.getDialog().findViewById(R.id.rangefinder_settings_bluetoothList);
		// The shadow ListView creates no rows until it is populated, so the count and the item
		// click depend on this call.
		shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// The tapped entry's address is saved unchanged.
		assertEquals("00:11:22:33:44:55", AppProperties.getInstance().getmeasurementToolLastRangeFinderAddress());
	}
}
