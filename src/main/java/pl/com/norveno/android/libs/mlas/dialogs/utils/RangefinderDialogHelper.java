/*
 * Opens the rangefinder dialog only when Bluetooth is on. Without an adapter it shows a toast.
 * With a disabled adapter it asks the user, and on confirmation enables Bluetooth and shows
 * BluetoothStartUpDialog. Otherwise RangefinderDialog opens directly. Both dialogs are shown
 * through the context's fragment manager, so context must be an Activity.
 */
package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.RangefinderDialog;

public class RangefinderDialogHelper {

	public static void showRangefinderDialogOrBluetoothConfig(final Context context) {

		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Device does not support Bluetooth
		if (mBluetoothAdapter == null) {
			Toast.makeText(context, context.getString(R.string.lack_of_bluetooth_hardware), Toast.LENGTH_LONG).show();
			return;
		}

		if (!mBluetoothAdapter.isEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(R.drawable.ic_action_bluetooth);
			builder.setTitle(context.getString(R.string.bluetooth_hardware));
			builder.setMessage(R.string.dialog_disabled_bluetooth);
			builder.setPositiveButton(R.string.bluetooth_turn_on, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// enable() only requests the switch, so the adapter may still be off when the
					// start-up dialog appears.
					mBluetoothAdapter.enable();
					final BluetoothStartUpDialog cm = new BluetoothStartUpDialog();
					cm.show(((Activity) context).getFragmentManager(), "btDialog");
				}
			});
			// Cancel has no listener, so the dialog just closes and no rangefinder opens.
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		} else {
			final RangefinderDialog rangefinderFragment = new RangefinderDialog();
			rangefinderFragment.show(((Activity) context).getFragmentManager(), "dialog");
		}
	}
}
