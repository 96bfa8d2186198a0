/*
 * Warning dialog whose positive button starts the system request to turn Bluetooth on; cancel just
 * closes it.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Tells the user that Bluetooth is off and offers to turn it on through the system request.
 */
public class BluetoothDisabledDialog extends DialogFragment {

	public static final String TAG = BluetoothDisabledDialog.class.getSimpleName();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.ic_action_warning)
				.setTitle(R.string.dialog_title_warning).setMessage(R.string.bluetooth_disabled_message)
				.setPositiveButton(R.string.bluetooth_enable, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Started with startActivity, not for a result, so this fragment is not
						// told whether the user agreed; the dialog closes on the button tap either
						// way.
						startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
					}
				}).setNegativeButton(R.string.cancel, null).create();
	}
}
