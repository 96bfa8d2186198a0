package pl.com.norveno.android.libs.mlas.dialogs.utils;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.RangefinderDialog;

/**
 * Shown while Bluetooth powers on after the user agreed to turn it on. When the adapter reports
 * it is on, the dialog closes and the rangefinder dialog opens; when it goes back off, the dialog
 * just closes.
 */
public class BluetoothStartUpDialog extends DialogFragment {

	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			if (state == BluetoothAdapter.STATE_ON) {
				if (getFragmentManager() != null) {
					new RangefinderDialog().show(getFragmentManager(), "dialog");
				}
				dismissAllowingStateLoss();
			} else if (state == BluetoothAdapter.STATE_OFF) {
				dismissAllowingStateLoss();
			}
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setIndeterminate(true);
		dialog.setMessage(getString(R.string.bluetooth_startup_dialog));
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled()) {
			stateReceiver.onReceive(getActivity(), new Intent().putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		}
	}

	@Override
	public void onStop() {
		getActivity().unregisterReceiver(stateReceiver);
		super.onStop();
	}
}
