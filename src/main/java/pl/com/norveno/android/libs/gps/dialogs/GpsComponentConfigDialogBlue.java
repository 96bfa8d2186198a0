/*
 * Builds a list dialog of the Bluetooth devices already paired with the phone, each labelled with
 * its name and address on two lines. Tapping one writes its address and name into GpsProperties.
 * With no adapter, Bluetooth off or nothing paired, only a message is shown. However the dialog
 * closes, the registered feedback hears of it in onDismiss.
 */
package pl.com.norveno.android.libs.gps.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.gps.R;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;

/**
 * Picks the Bluetooth GPS receiver among the paired devices and stores its address and name.
 */
public class GpsComponentConfigDialogBlue extends DialogFragment {

	private GpsComponentConfigDialogFeedback feedback;

	public void setGpsComponentConfigDialogFeedback(GpsComponentConfigDialogFeedback feedback) {
		this.feedback = feedback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Copying the bonded set into a list fixes one order, so the index the click listener
		// receives points at the same entry in both names and devices.
		final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled()) {
			devices.addAll(adapter.getBondedDevices());
		}
		String[] names = new String[devices.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = devices.get(i).getName() + "\n" + devices.get(i).getAddress();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.bluetoothGPS);
		if (names.length == 0) {
			builder.setMessage(R.string.gps_bluetooth_no_paired_devices);
		} else {
			builder.setItems(names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GpsProperties.getInstance().putPreference("gpsBluetoohtAddress", devices.get(which).getAddress());
					GpsProperties.getInstance().putPreference("gpsBluetoohtName", devices.get(which).getName());
				}
			});
		}
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The feedback is optional: without setGpsComponentConfigDialogFeedback it stays null and
		// nobody is told.
		if (feedback != null) {
			feedback.onDismissConfigDialog();
		}
	}
}
