package pl.com.norveno.android.libs.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.startNext;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.tapSettingsRow;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.net.Socket;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsAdvancedPacketData;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.service.GPSService;
import pl.com.norveno.android.libs.gps.service.GpsComponentStateType;
import pl.com.norveno.android.libs.gps.service.GpsReader;
import pl.com.norveno.android.libs.rtk.RtkGpsReader;
import pl.com.norveno.android.libs.rtk.RtklibManager;
import pl.com.norveno.android.libs.ui.RtkConfigActivity;
import pl.com.norveno.android.mapview.MapComponent;

import standin.NtripCasterStandIn;

/**
 * The RTK receiver chosen in Settings → GPS localization, configured over a paired Bluetooth receiver
 * (Robolectric's Bluetooth shadow) and the NTRIP caster stand-in; the GPS button starts reading: the
 * Bluetooth loop connects to the RTK engine's local port (the native stand-in, stubs/native), the RTK
 * server runs and the position shows no fix; the GPS button again stops the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class RtkReadingTest {

	/** Whether the RTK reader's Bluetooth loop holds a connection to the RTK engine's local port. */
	private static boolean loopConnected(Object component) {
		Object loop = getField(component, "btLoop");
		Socket local = loop == null ? null : (Socket) getField(loop, "localSocket");
		return local != null && local.isConnected();
	}

	@Test
	public void rtkReceiverChosenInSettingsRunsTheRtkServerWithoutAFix() throws Exception {
		try (NtripCasterStandIn caster = new NtripCasterStandIn(0)) {
			MainScreen main = MainScreen.open();
			// The GPS service as the system binds it, kept to be unbound as the system does.
			Intent bind = new Intent(main.activity, GPSService.class);
			ServiceController<GPSService> service = Robolectric.buildService(GPSService.class, bind).create();
			shadowOf(main.activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName(main.activity, GPSService.class), service.get().onBind(bind));
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			shadowOf(adapter).setEnabled(true);
			BluetoothDevice receiver = adapter.getRemoteDevice("00:11:22:33:44:66");
			shadowOf(receiver).setName("Odbiornik RTK");
			shadowOf(adapter).setBondedDevices(Collections.singleton(receiver));
			MLasProSettingsActivity settings = main.openSettings();

			// Settings → GPS localization → RTK: not configured yet, so its configuration opens.
			tapSettingsRow(settings, 1);
			DialogFragment gpsSettings = (DialogFragment) settings.getFragmentManager().findFragmentByTag("GPS");
			gpsSettings.getView().findViewById(R.string.rtk_component_name).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			RtkConfigActivity rtk = startNext(settings, RtkConfigActivity.class);
			rtk.findViewById(R.id.gps_receiver).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog paired = (AlertDialog) ((DialogFragment) rtk.getFragmentManager()
					.findFragmentByTag(RtkConfigActivity.BT_SELECTOR_DIALOG_TAG)).getDialog();
			shadowOf(paired).clickOnItem(0);
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(RtkConfigTest.baseStationMountPoints(rtk, caster)).performItemClick(0);
			shadowOf(Looper.getMainLooper()).idle();
			rtk.findViewById(R.id.save).performClick();
			gpsSettings.getView().findViewById(R.id.close).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			GpsMapComponent gps = MapComponent.getInstance().getGpsComponent();
			RtkGpsReader reader = (RtkGpsReader) gps.getGpsComponent();
			assertTrue("RTK not configured", gps.isConfigured());

			// Start reading: the loop is connected to the engine's port, the server runs, no fix.
			main.activity.findViewById(R.id.map_view_gpsButton).performClick();
			Object component = getField(reader, "rtkGpsComponentAdapter");
			RtklibManager rtkManager = (RtklibManager) getField(component, "rtkManager");
			// The first packets may come before the RTK start is through; then each one carries the RTK state.
			GpsSourcesTest.step(() -> rtkManager.IsRunning() && loopConnected(component)
					&& gps.getLastGpsPacket() instanceof GpsAdvancedPacketData);
			assertEquals(GpsReader.GpsReadingStatus.READING, reader.isReading());
			GpsPacketData packet = gps.getLastGpsPacket();
			assertEquals(GpsComponentStateType.SEARCHING, packet.state.stateType);
			assertFalse(packet.isValid);

			// Stop reading: the app lets the GPS service go, the system unbinds it; the RTK server stops.
			main.activity.findViewById(R.id.map_view_gpsButton).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(gps.isLocalizationEnabled());
			assertEquals(1, shadowOf(main.activity.getApplication()).getUnboundServiceConnections().size());
			service.unbind().destroy();
			GpsSourcesTest.step(() -> reader.isReading() == GpsReader.GpsReadingStatus.NOT_READING);
			assertFalse(rtkManager.IsRunning());
		}
	}
}
